import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.StringTokenizer;

// GS_Print contains methods used to perform the print functionality of GSJC
class GS_Print {

// NT-only
	// printUsesNTPrintCommand is responsible for printing using NT's print
	// command -- this ensures that the file is printed in fixed-width
	static void printUsesNTPrintCommand(String strFileName) {
		// Prepare the Runtime to run the NT print command
		try {
		Runtime rlRun=Runtime.getRuntime();
		rlRun.exec("print "+strFileName);
		}

		// Handle invalid Runtime exception
		catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
		}
	}

	// print initiates the print operation; must differentiate between NT
	// and non-NT printing here
    static void print(String strFileName) { 
		String strOS=System.getProperty("os.name"); 
		System.out.println(strOS);
		strOS=strOS.toUpperCase();

		String strPrintCommand=GSJC.thisInstance.getParameter("printCommand");
		if (strPrintCommand!=null)
		{
			// Should have only one instance of "???" in printCommand -- print that
			// is replaced with the file name of the file to print.
			String strFinalCommand="";
			int nIdx=0, nOldIdx=0;
			while ((nIdx=strPrintCommand.indexOf("???",nIdx))!=-1) {
				strFinalCommand=strFinalCommand.concat(strPrintCommand.substring(nOldIdx,nIdx));
				strFinalCommand=strFinalCommand.concat(strFileName);
				nIdx+=3; // Skip past the replaced "???"
				nOldIdx=nIdx; 
			}

			if (nOldIdx!=0)
			{
				// Only perform the final part if there was some replacement accomplished
				// in the previous while loop
				if (strPrintCommand.length()>nOldIdx)
					strFinalCommand=strFinalCommand.concat(strPrintCommand.substring(nOldIdx));
	
				// Make the print command string and run it.
				System.err.println("\nPrint command is <"+strFinalCommand+">");
				try {
					Runtime.getRuntime().exec(strFinalCommand);
				}
		
				// Handle exception on exec
				catch (Exception e) {
					System.err.println("\nException occured:");
					e.printStackTrace();
				}
			}
			return;
		}

		// Check for NT printing mechanism
		if ((strOS.indexOf("WIN")!=-1) &&
		    (strOS.indexOf("NT")!=-1)) {
			printUsesNTPrintCommand(strFileName);
			return;
		}

		// Use the graphics print mechanism for all other platforms
        printUsesGraphics(strFileName);
    }

	// printUsesGraphics is used to print a file using the Java
	// graphics print mechanism
	static void printUsesGraphics(String strFileName) {
		// Prepare to read the file using the string file name
		File file=new File(strFileName);

        // Get the dimensions of the string in both width and height
		Font font=new Font("Courier", Font.PLAIN, 12);
        FontMetrics fm=Toolkit.getDefaultToolkit().getFontMetrics(font);
        int fontHeight=fm.getHeight();
        int fontAscent=fm.getAscent();

		// Prepare to print to / get the page dimension settings
        Properties props=new Properties();
        PrintJob pj=Toolkit.getDefaultToolkit().getPrintJob(new Frame(),"Print File",props);
        if (pj==null) {
            return;
	    }

        // Compute the top and left margins
        int screenResolution=Toolkit.getDefaultToolkit().getScreenResolution();
        int topMargin=screenResolution/2;
        int leftMargin=screenResolution/2;
	
        // Get the page size for the default page
        Dimension pageSize=new Dimension(pj.getPageDimension());

		// Modify to be relative
        topMargin=pageSize.height/25;
        leftMargin=pageSize.width/25;
        pageSize.width-=2*leftMargin;
        pageSize.height-=2*topMargin;

		// Prepare to produce graphics for the print job
        try {
	        Graphics g=null;
	        int line=fontAscent;
	        int column=0;
	        int maxLine=pageSize.height-fontHeight;

			// Calculate the tab spacing width in terms of pixels in this Java window
	        int tabGap = 8*fm.stringWidth(" ");

            // Read in the file, one line at a time			
			BufferedReader r = new BufferedReader(new FileReader(file));
			String data;
	        while ((data=r.readLine())!=null) {
				// Ensure that the string token can process an empty line by converting the
				// empty line to a single space.  The empty line needs to be printed
				// but not processed.
				if (data.equals(""))
					data=" ";
					
				// Setup a string tokenizer to tokenize based on spaces and tabs
	            StringTokenizer st=new StringTokenizer(data," \t",true);
				while (st.hasMoreElements()) {
					// Determine the string of the next token, its width, and whether
					// it is or is not a tab
					String token=(String) st.nextElement();
					boolean isTab=token.equals("\t");
					int stringWidth;
					if (isTab) {
						// We need to adjust the string width based on the
						// accumulated width of the columns on the line in
						// the pixel width of the window.
						int nextColumn=((column+tabGap)/tabGap)*tabGap;
						stringWidth=nextColumn-column;
					} else
						stringWidth=fm.stringWidth(token);
						
	    	        if ((column+stringWidth)>pageSize.width) {
	    	            // word does not fit, break
	    	            line+=fontHeight;
	    	            if (isTab)
	    	            	stringWidth=tabGap;
	    	            else
							stringWidth=fm.stringWidth(token);
	    	            column=0;
	    	            
	    	            if (line>maxLine) {
	    	                g.dispose();
	    	                g=null;
	    	            }
	    	        }
	    	        
	    	        if (g==null) {
	    	            g=pj.getGraphics();
	    	            g.translate(leftMargin,topMargin);
	    	            g.clipRect(0,0,pageSize.width,pageSize.height);
	    	            g.setFont(font);
	    	            g.setColor(Color.black);

	    	            line=fontAscent;
		    	        column=0;
		    	        if (isTab)
		    	            stringWidth=tabGap;
		    	         else
							stringWidth=fm.stringWidth(token);
		    	        
	    	        }
	    	        if (!isTab)
	    	        	g.drawString(token,column,line);
	    	        column+=stringWidth;
	        	}
				
				// Set the column to the last column in the page.  This effectively
				// forces the next data entry to the next line because the data entity
				// will not be able to fit in the remaining number of columns.
	            column=pageSize.width;
	        }
			r.close();
            if (g!=null)
                g.dispose();
        }

        // Handle exception on opening or reading the input file
        catch (Exception e) {
            System.err.println("\nException occured:");
            e.printStackTrace();
        }
        finally {
            pj.end();
        }
    }

}
