import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/*  Writes Events (Keyboard/Mouse) from the Applet to the Server
 *  Every packet sent to the server has got a size of 23 Bytes:
 *  Byte  0: 0xdd (Message ID)
 *  Bytes 1-2: sizeof(INPUT_RECORD) (always 20 - unaligned)
 *  Bytes 3-22: raw bytes of INPUT_RECORD
 *    Byte 0: LRA Event Type ID (0 = heartbeat, 1 = keyboard event, 2 = mouse event)
 *    Byte 1: LRA HeartBeat Event ID (0x90 (LRA_HB_EVENT_HB) for a heartbeat)
 *    Bytes 2=3: not used
 *    Bytes 4: BOOL bKeyDown (1 if key pressed, 0 if key released)
 *    Bytes 5: not used
 *    Bytes 6: not used
 *    Bytes 7: not used
 *    Bytes 8=9: WORD wRepeatCount (key repeat count)
 *    Bytes 10=11: WORD wVirtualKeyCode
 *    Byte 12: ??? (unused)
 *    Byte 13: not used
 *    Byte 14: einziger gueltiger Wert laut MSDN API: 0 oder ein ASCII Zeichen
 *    Byte 15: not used
 *    Byte 16: control key state (modifiers)
 *    bytes 17-19: not used
 *    for MouseEvents:
 *      Bytes 1-3: not used
 *      Bytes 4-5: MouseCol
 *      Bytes 6-7: MouseRow
 *      Bytes 8   : Button State (currently only left buttton)
 *      Bytes 9-11: not used
 *      Bytes 12  : Bitmask with modifiers Shift...
 *      Bytes 13-15: not used
 *      Bytes 16  : Bitmask for event flags, one bit for Move and one for Double_CLick
 *  In an encrypted session the 20 Bytes of the INPUT_RECORD are encrypted with GS_Crypt before sending.
 */

public class Writer extends Thread implements KeyListener,MouseListener,MouseMotionListener,Runnable {

  // event type and specific values
  private final int S_INPUT_RECORD=20;
  private final byte KEY_EVENT=1;
  private final byte MOUSE_EVENT=2;
  private final byte LRA_HB_EVENT_LB=0;
  private final byte LRA_HB_EVENT_HB=(byte)0x90;
  private final byte LEFT_ALT_PRESSED=2;
  private final byte LEFT_CTRL_PRESSED=8;
  private final byte SHIFT_PRESSED=16;
  private final byte MOUSE_MOVED=1;          // used for dwEventFlags
  private final byte DOUBLE_CLICK=2;         //       "
  // offsets for byInputRecord (key event)
  private final int BOOL_KEY_DOWN_POS=4;
  private final int WORD_REPEAT_COUNT_POS=8;
  private final int WORD_VIRTUAL_KEY_CODE_POS=10;
  private final int CHAR_ASCII_CHAR_POS=14;
  private final int DWORD_CONTROL_KEY_STATE=16;      // also for mouse events
  // other constants
  private final byte SCREENXF_MSGID_INPUT=(byte)0xdd;
  private BufferedOutputStream os;
  private final byte[] byInputRecord=new byte[S_INPUT_RECORD];      // the buffer
  private final byte[] byInputRecordEnc=new byte[S_INPUT_RECORD];   // encrypted buffer
  private final int MAX_VK=255;                                 // index for virtual keys array
  private final byte[] byWinVK=new byte[MAX_VK+1];              // array for Java->Windows Virtual Keys conversion
  private final byte[] byHeader=new byte[3+S_INPUT_RECORD];     // the Buffer + 3 Bytes for Message ID and message size
  private Console term;
  private boolean bEncryptedSession;
  private GS_Crypt gsc;                        // LRA EventType encryption

  // used for determing mouse position within terminal
  public int getMouseRow(MouseEvent me) {
    int nY=me.getY();
    int nHTerm,nR;
    Rectangle bounds;
    int yoffset=term.getInsets().top;
    // get top of the terminal "display"
    nHTerm=term.getDisplaySize().height;
    bounds=term.getBounds();
    if (!GSJC.thisInstance.bTopLeftLocation)
      yoffset=(bounds.height-nHTerm)/2;
    if (GSJC.thisInstance.bMSDOSFrame) {
      // fixed offset for the MS-DOS frame
      yoffset+=9;
    }
    nR=(nY-yoffset)/term.getCharSize().height;
    if (nY<yoffset) nR--;
    nR=nR&0xffff;
    return nR;
  }
 
  public void mouseClicked(MouseEvent me) {
    int i,nCnt,nC,nR;
    byte byControlKeyState;

    nCnt=me.getClickCount();
    if (nCnt<2) return;   // single click is handled by mousePressed() or mouseReleased()
    nC=getMouseCol(me);
    nR=getMouseRow(me);
    byControlKeyState=getShifts(me);
    // make unsigned
    nC=nC&0xffff;
    nR=nR&0xffff;
    // clear old content
    for (i=0;i<S_INPUT_RECORD;i++) byInputRecord[i]=0;
    try {
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[4]=(byte)(nC&0xff);       //LByte of X
      byInputRecord[5]=(byte)(nC/256);        //HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       //LByte of Y
      byInputRecord[7]=(byte)(nR/256);        //HByte of Y
      byInputRecord[8]=(byte)0x01;            //button - press
      byInputRecord[12]=byControlKeyState;    //modifiers
      byInputRecord[16]=DOUBLE_CLICK;         //flags
      sendRecord(byInputRecord);
      // send another event - button state changed!
      for (i=0;i<S_INPUT_RECORD;i++) byInputRecord[i]=0;
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[1]=0x00;                  // indicates button state changed
      byInputRecord[4]=(byte)(nC&0xff);       //LByte of X
      byInputRecord[5]=(byte)(nC/256);        //HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       //LByte of Y
      byInputRecord[7]=(byte)(nR/256);        //HByte of Y
      byInputRecord[12]=byControlKeyState;    //modifiers
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }

  // only left button handled here
  public void mousePressed(MouseEvent me) {
    int nCnt,nC,nR,nButtonState;
    byte byControlKeyState;

    nCnt=me.getClickCount();
    if (nCnt>1) return;    // double click is handled by mouseClicked()
    nC=getMouseCol(me);
    nR=getMouseRow(me);
    byControlKeyState=getShifts(me);
    nButtonState=1;        // left button pressed
    for (int i=0;i<S_INPUT_RECORD;i++)
      byInputRecord[i]=0;
    try {
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[4]=(byte)(nC&0xff);       // LByte of X
      byInputRecord[5]=(byte)(nC/256);        // HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       // LByte of Y
      byInputRecord[7]=(byte)(nR/256);        // HByte of Y
      byInputRecord[8]=(byte)nButtonState;    // overwrites offset 8 to 11 of Double Word
      byInputRecord[12]=byControlKeyState;    // overwrites offset 12 to 15 of Double Word
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }

  // sends a mouse move event with the left button held down
  public void mouseDragged(MouseEvent me) {
    int nC,nR,nButtonState;
    byte byControlKeyState;

    nC=getMouseCol(me);
    nR=getMouseRow(me);
    byControlKeyState=getShifts(me);
    nButtonState=1;   // only left button implemented
    for (int i=0;i<S_INPUT_RECORD;i++) byInputRecord[i]=0;
    try {
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[4]=(byte)(nC&0xff);       // LByte of X
      byInputRecord[5]=(byte)(nC/256);        // HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       // LByte of Y
      byInputRecord[7]=(byte)(nR/256);        // HByte of Y
      byInputRecord[8]=(byte)nButtonState;    // button bitfield overwrites offset 8 to 11 of Double Word
      byInputRecord[12]=byControlKeyState;    // modifiers
      byInputRecord[16]=MOUSE_MOVED;          // flags
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }


  Writer (Socket socket, Console console) throws IOException {
    int i;

    term=console;
    os=new BufferedOutputStream(socket.getOutputStream());
    // preload array with key codes for mapping from Java to Windows Virtual Keys
    for (i=0;i<=MAX_VK;i++) byWinVK[i]=0;
    byWinVK['\u007f']=(byte)0x2E;                                             // del;
    byWinVK['\n']=(byte)0x0D;                                                 // return;
    byWinVK[KeyEvent.VK_INSERT]=(byte)0x2D;                                   // ins;
    byWinVK[KeyEvent.VK_SEMICOLON]=(byte)0xBA;                                // ;
    byWinVK[KeyEvent.VK_COMMA]=(byte)0xBC;                                    // ,
    byWinVK[KeyEvent.VK_PERIOD]=(byte)0xBE;                                   // .
    byWinVK[KeyEvent.VK_SEMICOLON]=(byte)0xBA;                                // ;
    byWinVK[KeyEvent.VK_MINUS]=(byte)0xBD;                                    // -
    byWinVK[KeyEvent.VK_EQUALS]=(byte)0xBB;                                   // =
    byWinVK[KeyEvent.VK_BACK_SLASH]=(byte)0xDC;                               // backslash
    byWinVK[KeyEvent.VK_OPEN_BRACKET]=(byte)0xDB;                             // [
    byWinVK[KeyEvent.VK_CLOSE_BRACKET]=(byte)0xDD;                            // ]
    byWinVK[KeyEvent.VK_SLASH]=(byte)0xBF;                                    // /
    // initial message header (constant)
    byHeader[0]=SCREENXF_MSGID_INPUT;
    byHeader[1]=S_INPUT_RECORD;
    byHeader[2]=0;
  }

  public void keyTyped(KeyEvent ke) {}

  public void keyPressed(KeyEvent ke) {
    int i;
    byte byControlKeyState=getShifts(ke);
    int nKeyCode=ke.getKeyCode();
    if (nKeyCode<=MAX_VK)
      if (byWinVK[nKeyCode]!=0) nKeyCode=byWinVK[nKeyCode];
    char cCharCode=ke.getKeyChar();
    if (cCharCode=='\n') cCharCode='\r';       // CR is special
    if (cCharCode=='\u007f') cCharCode='\000';
    if (cCharCode==KeyEvent.CHAR_UNDEFINED) cCharCode='\000';
    for (i=0;i<S_INPUT_RECORD;i++) byInputRecord[i]=0;
    try {
      byInputRecord[0]=KEY_EVENT;
      byInputRecord[BOOL_KEY_DOWN_POS]=1;   // keyPressed, not keyReleased
      byInputRecord[WORD_REPEAT_COUNT_POS]=1;
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS]=(byte)nKeyCode;
      byInputRecord[CHAR_ASCII_CHAR_POS]=(byte)cCharCode;
      byInputRecord[DWORD_CONTROL_KEY_STATE]=byControlKeyState;
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
    // generate a KeyReleased event especially for the TAB
    if (cCharCode=='\t') {
      keyReleased(ke);   // simulates release of the VK
      ke.consume();      // which supresses further default handling of the TAB event
      return;
    }
  }

  // determine mouse position and send "button released" event
  public void mouseReleased(MouseEvent me) {
    int i,nCnt,nC,nR,nButtonState;
    byte byControlKeyState;

    nCnt=me.getClickCount();
    if (nCnt>1) return;    // double click processed in mouseClicked()
    nC=getMouseCol(me);
    nR=getMouseRow(me);
    byControlKeyState=getShifts(me);
    nButtonState=0;        // button released
    for (i=0;i<S_INPUT_RECORD;i++)
      byInputRecord[i]=0;
    try {
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[4]=(byte)(nC&0xff);        // LByte of X
      byInputRecord[5]=(byte)(nC/256);         // HByte of X
      byInputRecord[6]=(byte)(nR&0xff);        // LByte of Y
      byInputRecord[7]=(byte)(nR/256);         // HByte of Y
      byInputRecord[8]=(byte)(nButtonState);   // overwrites offset 8 to 11 of Double Word
      byInputRecord[12]=byControlKeyState;     // overwrites offset 12 to 15 of Double Word
      sendRecord(byInputRecord);
      // send another event - pressed state changed!
      for (i=0;i<S_INPUT_RECORD;i++)
        byInputRecord[i]=0;
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[1]=0x00;                   // indicates button state changed
      byInputRecord[4]=(byte)(nC&0xff);       //LByte of X
      byInputRecord[5]=(byte)(nC/256);        //HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       //LByte of Y
      byInputRecord[7]=(byte)(nR/256);        //HByte of Y
      byInputRecord[12]=byControlKeyState;     // overwrites offset 12 to 15 of Double Word
      byInputRecord[16]=MOUSE_MOVED;           // indicates state change
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }

  // sends a mouse move event with no button held down
  public void mouseMoved(MouseEvent me) {
    int nC,nR,nButtonState;
    byte byControlKeyState;

    nC=getMouseCol(me);
    nR=getMouseRow(me);
    byControlKeyState=getShifts(me);
    nButtonState=0;     // not needed for move
    for (int i=0;i<S_INPUT_RECORD;i++)
      byInputRecord[i]=0;
    try {
      byInputRecord[0]=MOUSE_EVENT;
      byInputRecord[4]=(byte)(nC&0xff);       //LByte of X
      byInputRecord[5]=(byte)(nC/256);        //HByte of X
      byInputRecord[6]=(byte)(nR&0xff);       //LByte of Y
      byInputRecord[7]=(byte)(nR/256);        //HByte of Y
      byInputRecord[8]=(byte)(nButtonState);  // overwrites offset 8 to 11 of Double Word
      byInputRecord[12]=byControlKeyState;    // modifiers
      byInputRecord[16]=MOUSE_MOVED;          // flags
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }

  public int getMouseCol(MouseEvent me) {
    // to have the whole arithmetic in 1 Method
    int nX=me.getX();
    int nC,xoffset=term.getInsets().left,nWTerm;
    Rectangle bounds;
    nWTerm=term.getDisplaySize().width;
    bounds=term.getBounds();
    if (!GSJC.thisInstance.bTopLeftLocation)
      xoffset=(bounds.width-nWTerm)/2;
    nC=(nX-xoffset)/term.getCharSize().width;
    if (nX<xoffset) nC--;
    nC=nC&0xffff;
    return nC;
  }

  public void keyReleased(KeyEvent ke) {
    int i;
    byte byControlKeyState=getShifts(ke);
    int nKeyCode=ke.getKeyCode();
    if (nKeyCode<=MAX_VK)
      if (byWinVK[nKeyCode]!=0) nKeyCode=byWinVK[nKeyCode];
    char cCharCode=ke.getKeyChar();
    if (cCharCode=='\n') cCharCode='\r';       // CR is special
    if (cCharCode==KeyEvent.CHAR_UNDEFINED) cCharCode='\000';
    if (cCharCode=='\u007f') cCharCode='\000';
    for (i=0;i<S_INPUT_RECORD;i++) byInputRecord[i]=0;
    try {
      byInputRecord[0]=KEY_EVENT;
      byInputRecord[WORD_REPEAT_COUNT_POS]=1;
      byInputRecord[WORD_VIRTUAL_KEY_CODE_POS]=(byte)nKeyCode;
      byInputRecord[CHAR_ASCII_CHAR_POS]=(byte)cCharCode;
      byInputRecord[DWORD_CONTROL_KEY_STATE]=byControlKeyState;
      sendRecord(byInputRecord);
      os.flush();
    } catch (Exception e) {
      System.err.println("\nException occured:");
      e.printStackTrace();
    }
  }

  public void mouseEntered(MouseEvent me) {
    term.requestFocus();
  }

  public void mouseExited(MouseEvent me) {}

  
  // writes to buffered stream
  private synchronized void sendRecord(byte[] byInputRecord) throws Exception {
    if (bEncryptedSession) {
      // encrypt the 20 Bytes of the INPUT RECORD
      gsc.gscMangle(byInputRecord,S_INPUT_RECORD,false,byInputRecordEnc);
      // copy 20 Bytes of (encrypted) INPUT RECORD into byHeader
      System.arraycopy(byInputRecordEnc,0,byHeader,3,S_INPUT_RECORD);
    }
    else                                                                                                                                                  
      // copy 20 Bytes of (unencrypted!) INPUT RECORD into byHeader
      System.arraycopy(byInputRecord,0,byHeader,3,S_INPUT_RECORD);
    // dump the complete message to the buffered stream
    os.write(byHeader);
    // note, os will be flushed outside...
  }

  // returns modifier byte
  public byte getShifts(InputEvent ie) {
    byte byControlKeyState=0;
    if (ie.isAltDown())  byControlKeyState|=LEFT_ALT_PRESSED;
    if (ie.isShiftDown()) byControlKeyState|=SHIFT_PRESSED;
    if (ie.isControlDown()) byControlKeyState|=LEFT_CTRL_PRESSED;
    return byControlKeyState;
  }
  
  // sends a HeartBeat signal periodically
  public void run() {
    boolean bDone;
    Integer nHBTime;
    String strHBTime,strEncryptedSession;
    byte[] byHeartBeat=new byte[S_INPUT_RECORD];   // its own record, as the event thread fills byInputRecord

    strHBTime=GSJC.thisInstance.getParameter("HBTime");
    nHBTime=new Integer(30);
    if (strHBTime!=null) {
      try {
        nHBTime=Integer.decode(strHBTime);
      } catch (Exception e) {
        System.err.println("\nException occured:");
        e.printStackTrace();
        // go on with default (nHBTime == 30 seconds)
      }
    }
    strEncryptedSession=GSJC.thisInstance.getParameter("encryptedSession");
    bEncryptedSession=(new Boolean(strEncryptedSession)).booleanValue();
    if (bEncryptedSession) {
      try {
        gsc=(GS_Crypt)GSJC.thisInstance.classGS_Crypt.newInstance();
      } catch (Exception e) {
        System.err.println("\nException occured:");
        e.printStackTrace();
        return;
      }
      gsc.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY,GS_Crypt.S_LRAENC_LOGON_KEY);
    }  // end if encrypted session
    bDone=false;
    term.addKeyListener(this);
    term.addMouseListener(this);
    term.addMouseMotionListener(this);
    try {
      while (!bDone) {
        byHeartBeat[0]=LRA_HB_EVENT_LB;
        byHeartBeat[1]=LRA_HB_EVENT_HB;
        sendRecord(byHeartBeat);
        // flush needed to push heartbeat signal or event data to the server
        os.flush();
        // wait for the next heartbeat
        Thread.sleep(nHBTime.intValue()*1000);
      }      // end while not done
    } catch(Exception ex) {
      System.err.println("\nException occured:");
      ex.printStackTrace();
      return;
    } finally {
      // make sure that the listeners stop running in any case
      term.removeMouseListener(this);
      term.removeMouseMotionListener(this);
      term.removeKeyListener(this);
    }
  }      // end run()
}
