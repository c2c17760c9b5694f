/*
 * Reads an encrypted document file named on the command line, decrypts it with the given password,
 * splits the cleartext on tabs and prints each category and each password entry as a
 * comma-separated line. main stores the file name and password in static fields, and
 * loadCVSDocument reads them, so those fields must be set before it runs. The token layout is a
 * header, then category records, then a password count and password records whose width depends on
 * the document version.
 */
import java.io.File;
import java.io.FileInputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class QKeeperEditMain
{
	private static final String ID_STRING = "QKeeperDocument";
	private static       String CSV_SEPARATOR = "\t";

	// Settings
	private static String mPassword;
	private static String mFileName;

	public static void main(String[] args)
	{
		Security.addProvider(new BouncyCastleProvider());

		// Help text is printed and nothing is loaded when fewer than two arguments are given or
		// the first one is a help flag.
		if ((args.length < 2) || args[0].equals("-h") || args[0].equals("-?")  || args[0].equals("h") || args[0].equals("?") || args[0].equals("/h") || args[0].equals("/?"))
		{
			System.out.println("Version: V1.0");
			System.out.println("Usage: <Input Filename> <Password>");
			
			return;
		}

		// Only args[0] and args[1] are used; extra arguments are ignored.
		for (int i = 0; i < args.length; i++)
		{
			mFileName     = args[0];
			mPassword     = args[1];
		}

		loadCVSDocument();
	}


	/**
	 * Returns true after a full parse; returns false when the first token is not the document tag
	 * or when any step throws.
	 */
	public static boolean loadCVSDocument()
	{
		boolean ret = true;
		
		System.out.println("Start processing...");
		
		 try
		 {
			// Read file into string array
			File file        = new File(mFileName);
			int  numBytes    = (int) file.length();
			FileInputStream fis = new FileInputStream(mFileName);
			byte[]  byteArray = new byte [numBytes];
			fis.read(byteArray);

			// Close input file
			fis.close();
			
			// Decrypt input file
			QKeeperCrypt qCrypt = new QKeeperCrypt(mPassword);
			String crypto    = new String(byteArray);
			// The whole file is turned into a String and passed to QKeeperCrypt, keyed by the
			// password, before any parsing.
			String cleartext = qCrypt.decrypt(crypto);
			
			// Split ClearText
			String token[] = cleartext.split(CSV_SEPARATOR);
			if (token[0].equals(ID_STRING))
			{
				String docVersionStr = token[1];
				int    docVersionNum = Integer.valueOf(docVersionStr);
				
				// Read category and password counts
				int N = Integer.valueOf(token[3]);
				// Categories take 5 tokens each, starting at index 4, so the password count comes
				// right after them: with N = 2, categories fill indices 4 to 13 and M is at 14.
				int M = Integer.valueOf(token[4 + 5*N]);
				
				// Read categories
				int catOffs = 4;
				for (int cat=0; cat < N; cat++)
				{
					int    catId       = Integer.valueOf(token[cat*5 + 0 + catOffs]);              
					String catName     =                 token[cat*5 + 1 + catOffs];
					int    catResId    = Integer.valueOf(token[cat*5 + 2 + catOffs]);              
					String catResName  =                 token[cat*5 + 3 + catOffs];
					int    catResFlags = Integer.valueOf(token[cat*5 + 4 + catOffs]);

					// For older versions, we changed the fixed global category names, so we have to translate them... 
					if (docVersionNum < 6)
					{
						if (catName.equalsIgnoreCase("internet")) catName = "Internet";
						if (catName.equalsIgnoreCase("system"))   catName = "Banking";
						if (catName.equalsIgnoreCase("Tools"))    catName = "Credit cards";
						if (catName.equalsIgnoreCase("Science"))  catName = "Access";
						if (catName.equalsIgnoreCase("other"))    catName = "Other";
					}

					System.out.print(catId + ", "); 
					System.out.print(catName + ", "); 
					System.out.print(catResId + ", "); 
					System.out.print(catResName + ", "); 
					System.out.println(catResFlags);
				}

				// Read passwords
				int pwOffs = 5 + 5*N;
				for (int pw=0; pw < M; pw++)
				{
					int     catId ;              
					String  strRef;
					String  strUN ;
					String  strPW ;
					String  strRem;
					String  strHint ;
					String  strURL ;
					
					// Before version 4, each password record is 5 tokens long. From version 4 on,
					// the stride is 11, of which the first 7 are read. With N = 2, records start
					// at 15 in both cases.
					if (docVersionNum < 4)
					{
						catId  = Integer.valueOf(token[pw*5 + 0 + pwOffs]);              
						strRef =                 token[pw*5 + 1 + pwOffs];
						strUN  =                 token[pw*5 + 2 + pwOffs];
						strPW  =                 token[pw*5 + 3 + pwOffs];
						strRem =                 token[pw*5 + 4 + pwOffs];
						strHint = "";
						strURL = "";
					} else
					{
						catId   = Integer.valueOf(token[pw*11 + 0 + pwOffs]);              
						strRef  =                 token[pw*11 + 1 + pwOffs];
						strUN   =                 token[pw*11 + 2 + pwOffs];
						strPW   =                 token[pw*11 + 3 + pwOffs];
						strRem  =                 token[pw*11 + 4 + pwOffs];
						strHint =                 token[pw*11 + 5 + pwOffs];
						strURL  =                 token[pw*11 + 6 + pwOffs];
					}

					System.out.print(catId + ", "); 
					System.out.print(strRef + ", "); 
					System.out.print(strUN + ", "); 
					System.out.print(strPW + ", "); 
					System.out.print(strRem + ", "); 
					System.out.print(strHint + ", "); 
					System.out.println(strURL); 
				}

				// Read end of file tag
				int extraOffs;
				if (docVersionNum < 4)
				{
					extraOffs = pwOffs + M*5;
				} else
				{
					extraOffs = pwOffs + M*11;
				}
				
				// Documents after version 1 carry a trailing tag token just past the last record.
				if (docVersionNum > 1)
				{
					String e = token[extraOffs];
				}
				
			} else
			{
				ret = false;
			}
		}
		catch (Exception e)
		{
			// A short token array or a non-numeric count field also lands here, so a malformed
			// file is reported rather than crashing.
			e.printStackTrace();

			System.out.println("Error: " +  e.getMessage());

			ret = false;
		}	  
		 
		return ret;
	}
}
