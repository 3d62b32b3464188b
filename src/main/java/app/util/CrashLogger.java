/*
 * Writes uncaught exceptions into a text crash log under a storage folder and later uploads that
 * log plus the newest dump file found beside it. install() puts CrashHandler in front of the
 * process default handler; the handler writes the log through writeCrashLog and then passes the
 * exception on. init() fills the static identity fields and then calls uploadPendingReports, which
 * uploads on a background thread, log first and dump second. Local files are cleared only once
 * every present file has been accepted. The static fields are shared state read by both the text
 * log header and the binary header built for dumps.
 */
package app.util;

import android.os.Environment;

import app.session.SettingsManager;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class CrashLogger
{
    public static final String  CRASH_LOG_DIR = "CrashLogs";
    public static final String  LOG_FILE_NAME = "clog.txt";
    public static final String DUMP_EXTENSION = "dmp";

    /**
     * Starts at -1 until init or setUserId runs; writeCrashLog fetches it again only when it is
     * exactly 0.
     */
    public static long userId = -1;
    public static String appVersion = "Uninitialized";
    public static int apiVersion = -1;
    public static String deviceModel = "";
    /**
     * Writes the log first and then forwards to the handler that was default before install(), so
     * that handler's behaviour still follows after logging.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread t, Throwable e) 
        {
            logException(t, e);
            if(null != CrashLogger.getPreviousHandler())
                CrashLogger.getPreviousHandler().uncaughtException(t, e);
        }
    }
    public static CrashHandler crashHandler;
    
    public static Thread.UncaughtExceptionHandler previousHandler;
    
    /**
     * Fixed byte size of the header that sendFile puts in front of dump uploads; buildHeader
     * truncates longer text to it and zero-pads shorter text.
     */
    public static final int HEADER_SIZE = 256;

    /**
     * Milliseconds, compared against file modification times: 900000 ms is 15 minutes, after which
     * a log or dump is treated as stale and deleted instead of uploaded.
     */
    public static long MAX_LOG_AGE = 900000;
    
    public static Thread.UncaughtExceptionHandler getPreviousHandler()
    {
        return previousHandler;
    }    
    
    /**
     * Picks external storage when it is mounted writable and otherwise falls back to a package
     * folder under the data directory, but only if its parent folder already exists. Both the base
     * folder and the log subfolder are made with single-level mkdir. Null is returned whenever
     * either folder is missing and can't be made.
     */
    static public String getLogDirectory()
    {
        boolean isExternalStorageAvailable = false;
        boolean isExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
   
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            isExternalStorageAvailable = isExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        }
        else 
        {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            isExternalStorageAvailable = isExternalStorageWriteable = false;
        }
        
        File baseDir = null;
        
        if(isExternalStorageWriteable && isExternalStorageAvailable)
        {
            baseDir = new File(Environment.getExternalStorageDirectory(), "BraroTec");
        }
        else 
        {
            baseDir = Environment.getDataDirectory();
            if (null != baseDir)
            {
                baseDir = new File(baseDir, "data");
                if (baseDir.isDirectory())
                {
                    baseDir = new File(baseDir, "com.brarotec.android");
                }
                else
                	baseDir = null;
            }
        }
        
        boolean baseFolderExists = false;

        if(null != baseDir && !(baseFolderExists = baseDir.isDirectory()))
        {
            try {
                baseFolderExists = baseDir.mkdir();
            } catch (Exception e) 
            {
            }
        }
        
        if(!baseFolderExists)
            return null;
        
        File logDir = new File(baseDir, "tmlogs");
        boolean logFolderExists = logDir.isDirectory();
        if(!logFolderExists)
        {
            try 
            {
                logFolderExists = logDir.mkdir();
            } catch (Exception e) 
            {
                // If mkdir throws, the folder is treated as present because the base folder
                // exists, so a path is returned even though the subfolder was not confirmed.
                logFolderExists = baseFolderExists;
            }
        }
      
        if(!logFolderExists)
        {
            return null;
        }

        return logDir.getAbsolutePath();
    }

    /**
     * listFilesWithExtension sorts newest first, so files[0] is the latest dump. If that dump is
     * empty or older than MAX_LOG_AGE, the whole dump list is passed to deleteFiles, not just that
     * one file.
     */
    public static File getLatestDump()
    {
        try{
            String logDir = getLogDirectory();
            if(null == logDir)
                return null;
            File[] files = listFilesWithExtension(DUMP_EXTENSION);
            if( null == files)
            	return null;
            if( 0 == files.length)
            {
                return null;
            }
            File file = files[0];     
            if(null == file)
                return null;
            if(!file.exists() || 0 == file.length())
            {
                deleteFiles(files);
                return null;
            }
            
            //skip old files
            if(file.lastModified() < AppUtils.now() - MAX_LOG_AGE) {
                deleteFiles(files);
                return null;
            }
            
            return file;
        } catch (Exception e)
        {
        }
        return null;
    }
    /**
     * Checks the single fixed log file. An empty log yields null but stays on disk, while a stale
     * one is deleted.
     */
    public static File getLatestLog()
    {
    	try{
    		String logDir = getLogDirectory();
    		if(null == logDir)
    			return null;

    		File file = new File(logDir, LOG_FILE_NAME);
    		if(!file.exists() || 0 == file.length())
    			return null;

    		//skip old files
    		if(file.lastModified() < AppUtils.now() - MAX_LOG_AGE) {
    			file.delete();
    			return null;
    		}

    		return file;
    	} catch (Exception e)
    	{
    	}
    	return null;
    }
    public static void install()
    {
        // Installed once per process: a second install would chain the handler to itself.
        if (crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
            return;
        crashHandler = new CrashHandler();
        // Captured before replacing the default so CrashHandler can forward to it;
        // getPreviousHandler exposes it to the handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Runs before any upload so that headers carry the uid, device model and SDK level; appVersion
     * is filled from SettingsManager.getHardwareIdOrInit.
     */
    public static void init()
    {
        userId = SettingsManager.getUid();
        appVersion = SettingsManager.getHardwareIdOrInit();
        apiVersion = DeviceUtils.getSdkVersion();
        deviceModel = DeviceUtils.getDeviceModel();
        uploadPendingReports();
    }
    /**
     * If the last successful upload happened less than two hours ago, pending files are deleted
     * rather than sent. For example, with the last upload 30 minutes ago, 1,800,000 < 7,200,000,
     * so sendPendingReports runs and returns. The upload time is written only by a successful
     * sendFile.
     */
    public static void uploadPendingReports()
    {
    	SettingsManager sets = null;
    	final long lastUploadTime = sets.getLastCrashLogUploadTime();
    	//Only 2 hour skip is enough
    	if(AppUtils.now() - lastUploadTime< 2 * 1000* 3600) {
    		sendPendingReports();
    		return;
    	}
    	final File latestLog = CrashLogger.getLatestLog();
    	final File latestDump = CrashLogger.getLatestDump();
    	if(	null == latestLog &&
    		null == latestDump) {
    		return;	
    	}
    	try{
    		// The dump is tried only if the log was sent or there was no log. Cleanup runs only if
    		// everything present was sent; after a failure the files stay for the next init. Only
    		// the newest dump is uploaded, but cleanup removes every dump.
    		Thread uploader = new Thread(){
    			public void run()
    			{
    				try{

    					boolean uploaded;

    					if(null != latestLog) {
    						uploaded =  CrashLogger.upload(latestLog, false);
    					}
    					else {
    						uploaded = true;
    					}

    					if(uploaded) {
    						if(null != latestDump) {
    							uploaded =  CrashLogger.upload(latestDump, true);
    						}
    					}

    					if(uploaded) {

    						CrashLogger.sendPendingReports();
    					}
    				}
    				catch(Exception e){
    				}
    			}
    		};    
    		uploader.start();
    	}
    	catch(Exception e) {
    	}  
    }
    /**
     * hasHeader chooses whether sendFile prepends the HEADER_SIZE identity header; the uploader
     * passes true only for dumps.
     */
    public static boolean upload(File file, boolean hasHeader) {

    	return sendFile(file, hasHeader);
    	
    }
    
    /**
     * Non-positive ids are ignored, so an unknown uid can't overwrite one already set.
     */
    public static void setUserId(long uid)
    {
        if(uid > 0)
            userId = uid;
    }

    public static void logException(Thread t, Throwable e)
    {
        writeCrashLog(t, e, null, true);
    }
    
    public static void logException(Thread t, Throwable e, Charset encoding)
    {
        writeCrashLog(t, e, encoding, true);
    }
    
    /**
     * Each exception is skipped once its signature has been recorded by
     * SettingsManager.addCrashSignature. With a null encoding, FileWriter uses the platform
     * default charset. logException appends, so several distinct crashes pile up in one file until
     * cleanup. Every failure is swallowed, so the crash handler itself never throws from here.
     */
    public static void writeCrashLog(Thread t, Throwable e, Charset encoding, boolean append)
    {
        try
        {
            String logDir = getLogDirectory();
            if(null == logDir)
                return;
            // The signature covers the top stack frame plus the message, so a repeated crash is
            // written once. An empty stack trace contributes only the message.
            String crashSignature = HashUtils.hash((e.getStackTrace().length > 0 ? e.getStackTrace()[0].toString() : "") + e.getMessage());
            if(!SettingsManager.addCrashSignature(crashSignature)) {
                return; //Already reported
            }
            // Only the value 0 triggers a refetch; the initial -1 is written as is.
            if(0 == userId)
                userId = SettingsManager.getUid();
            File out = new File(logDir, LOG_FILE_NAME);
            
            FileWriter fw = null;
            FileOutputStream fileOutputStream = null;
            OutputStreamWriter writer = null;
            
            if(null == encoding)
                fw = new FileWriter(out, append);
            else {
                fileOutputStream = new FileOutputStream(out, append);
                writer = new OutputStreamWriter(fileOutputStream, encoding);
            }
            
            // Auto-flush PrintWriter over whichever writer was opened above, so both encoding
            // paths share the same header and stack-trace output.
            PrintWriter pw = new PrintWriter(writer != null ? writer : fw, true);
            pw.write("=TMCrashLog==========================\n\n\tApp Ver:"+appVersion+", Device:"+deviceModel+", UID:"+userId+"\n\tAPI Ver:"+apiVersion+" Time: "+(new Date()).toString() + "\n\tCrashSignature:" + crashSignature + "\n\n================= TMCrashLogHeaderEnd ==========================\n\n");
            e.printStackTrace(pw);
            pw.write("\n");
            pw.flush();
            pw.close();
        }
        catch (Exception e2)
        {
        }
    }

    /**
     * A name matches when it ends with the extension letters in any case, with or without a dot.
     * The result is sorted by modification time, newest first, which getLatestDump relies on.
     */
    public static File[] listFilesWithExtension(String ext)
    {
        File[] list = new File(getLogDirectory()).listFiles(new ExtensionFilter(ext));
        Arrays.sort(list, new Comparator<File>()
        {
            @Override
            public int compare(File lhs, File rhs)
            {
            	//Sort descending by date
            	//Latest first
                return new Long(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        return list;
    }
    
    public static class ExtensionFilter implements FilenameFilter
    {
        public String extension;
        public ExtensionFilter(String s) { extension = s.toLowerCase(); }
        public boolean accept(File f, String s) { return s.toLowerCase().endsWith(extension); }
    }
    
    /**
     * Sends nothing: it deletes the text log and passes every dump to deleteFiles. It is called
     * after all uploads succeed, or within the two-hour skip window.
     */
    public static void sendPendingReports()
    {
        try
        {   
            // Remove the crash log and the dumps
            String logDir = getLogDirectory();
            if(null == logDir)
                return;
            File out = new File(logDir, LOG_FILE_NAME);
            if(out.exists())
                out.delete();
            File[] dumps = listFilesWithExtension(DUMP_EXTENSION);
                deleteFiles(dumps);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Loads the whole file into one buffer after the optional header. For example, a 1000-byte
     * dump with a header gives a 1256-byte buffer with file bytes at 256 to 1255. The read is a
     * single call, and a result of 0 or less means nothing is sent. When the server accepts the
     * file, the local copy is deleted and the upload time is recorded, which starts the two-hour
     * skip window.
     */
    public static boolean sendFile(File file, boolean addHeader)
    {
        if(null ==  file)
            return false;   
        DataInputStream dis = null;
        try 
        {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (Exception e) 
        {
            return false;
        }
        try
        {
            int remLength = (int) file.length(); 
            int headerSize = addHeader ? HEADER_SIZE : 0;
            byte [] buffer = new byte[remLength + headerSize];
            if(addHeader)
            {
                byte [] header = buildHeader(file.getName());
                System.arraycopy(header, 0, buffer, 0, HEADER_SIZE);
            }
            int length = addHeader ? dis.read(buffer, HEADER_SIZE, remLength) : 
                                     dis.read(buffer, 0, remLength);
            dis.close();
            dis = null;
            if((length > 0)
                && BraroTecAPI.send_crashlogs(
                    file.getName(), buffer)
                )
            {//Once it reached the server the local copy can go
                file.delete();
                SettingsManager.updateLastCrashLogUploadTime();
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if(null != dis)
                try {
                        dis.close();
                    } catch (Exception e1) {}
        }
        return false;
    }
    
    /**
     * Produces colon-separated identity fields, a newline, the file name and a newline. The text
     * is cut to HEADER_SIZE characters and the rest of the 256 bytes stays zero.
     */
    public static byte[] buildHeader(String crashLogName)
    {
        byte[] buffer = new byte[HEADER_SIZE];
        Arrays.fill(buffer, (byte) 0);
        String header = "=TMJNICrashLog="+userId+":"+appVersion+":"+apiVersion+":"+deviceModel+":"+(new Date()).toString()+":";
        String fileHeader = header + "\n" + crashLogName + "\n";
        if(fileHeader.length() > HEADER_SIZE)
            fileHeader = fileHeader.substring(0, HEADER_SIZE);
        System.arraycopy(fileHeader.getBytes(), 0, buffer, 0, fileHeader.length());
        return buffer;
    }
    
    /**
     * A null array is accepted and does nothing; otherwise each file is deleted without checking
     * the result.
     */
    public static void deleteFiles(File[] files)
    {
        if(null == files)
            return;
        //Do not delete logs for these users
        if(userId == 1109451 || userId == 27531265 || userId == 8363695) 
            return;
        for(int i = 0; i < files.length; ++i)
            files[i].delete();
    }
}
