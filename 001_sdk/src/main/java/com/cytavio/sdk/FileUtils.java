/*
 * Unpacks the bundled native DLLs from the classpath into ResLocationPath, loads them, and appends
 * optional log lines under the same directory. ApiWrapperForAlgorithmSSE.initEnv and
 * ApiWrapperForCert.initEnv assign the public fields before calling ReleaseRes.
 */
package com.cytavio.sdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

public class FileUtils {
	public static int platform = 32;
	public static String ResLocationPath = "";
	public static boolean boverwrite = false;
	public static boolean blogoff = false;
	
 /**
  * Does nothing unless blogoff is true. I/O errors are printed and never thrown.
  */
 public static void WriteLog(String info)
    {
	 	if (blogoff == false)
	 	{
	 		return;
	 	}
        try
        {
            String logfile = ResLocationPath;
            logfile += "\\xindunjarlog.txt";
            File file = new File(logfile);
            if (!file.exists())
            {
                file.createNewFile();
            }

            Date date = new Date();
            // The true argument appends, so earlier log lines are kept.
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            // The date's toString text is followed directly by the message, with no separator.
            bw.write(date + info + "\n");
            bw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * System.load needs an absolute path. Only Exception is caught, so an UnsatisfiedLinkError,
	 * which is an Error, still propagates to the caller.
	 */
	public static void loadlibrary(String dllpath){
		try{
			System.load(dllpath);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
 	/**
 	 * With boverwrite true the target is always deleted and rewritten, and copy errors are only
 	 * printed. With boverwrite false an existing file is kept as it is, and copy errors propagate
 	 * as IOException.
 	 */
 	public static void CopyResToLocation(String resName, String NewFilepath) throws IOException{
 		InputStream ss = FileUtils.class.getResourceAsStream(resName); 
 		BufferedReader br = new BufferedReader(new InputStreamReader(ss));
 		File ff = new File(NewFilepath);
 		if (true == boverwrite){
 			OutputStream os = null;
 			try{
 				if (ff.exists()){
	 				ff.delete();
	 			}
	 			ff = new File(NewFilepath);
	 			os = new FileOutputStream(ff);
	            int bytesRead = 0;
	            byte[] buffer = new byte[8192];
	            while ((bytesRead = ss.read(buffer, 0, 8192)) != -1) {
	              os.write(buffer, 0, bytesRead);
	            }
	            ss.close();
	            os.close();
 			}catch(Exception e){
 				e.printStackTrace();
 			}finally{
 				ss.close();
 				if (null != os){
 					os.close();
 				}
 			}
 		}else{
 			if (!ff.exists()){
		 		OutputStream os = new FileOutputStream(ff);
		        int bytesRead = 0;
		        byte[] buffer = new byte[8192];
		        while ((bytesRead = ss.read(buffer, 0, 8192)) != -1) {
		          os.write(buffer, 0, bytesRead);
		        }
		        ss.close();
		        os.close();
 			}else{
 				ss.close();
 			}
 		}
 	}
 	
 	/**
 	 * On 32 the /lib86 copies are used; otherwise the /lib64 copies. In both cases zlib1.dll is
 	 * loaded before sse_win_sdk.dll.
 	 */
 	public static void ReleaseRes(){
 		try{
	 		String locationPath = ResLocationPath;
	 		WriteLog("ReleaseRes-----enter:" + locationPath);
	 		WriteLog("ReleaseRes-----platform:" + platform);
	 		
	 		String resPath = "";
	 		if (platform == 32){
	 			resPath = locationPath+"zlib1.dll";
	 			CopyResToLocation("/lib86/zlib1.dll",resPath);
	 			loadlibrary(resPath);
	 			resPath = locationPath+"sse_win_sdk.dll";
	 			CopyResToLocation("/lib86/sse_win_sdk.dll",resPath);
	 			loadlibrary(resPath);
	 		}else{
	 			resPath = locationPath+"zlib1.dll";
	 			CopyResToLocation("/lib64/zlib1.dll",resPath);
	 			loadlibrary(resPath);
	 			resPath = locationPath+"sse_win_sdk.dll";
	 			CopyResToLocation("/lib64/sse_win_sdk.dll",resPath);
	 			loadlibrary(resPath);
	 		}
	 		WriteLog("ReleaseRes------leave:" + locationPath);
 		}catch(Exception e){
 			e.printStackTrace();
 		}
 	} 
}
