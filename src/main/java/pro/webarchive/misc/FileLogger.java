package pro.webarchive.misc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger
{
    private static final String uri = "/sdcard/log.txt";
    /**
     * Appends the line to the fixed path on external storage and creates the file if it is
     * absent. Exceptions are only printed, so callers never see a failure.
     */
    public static void writeLog(String log)
    {
        BufferedWriter bw = null;
        try
        {
            File f = new File(uri);
            if(!f.exists()) f.createNewFile();
            bw = new BufferedWriter( new FileWriter( f, true ) );
            bw.write(log);
            bw.newLine();
            bw.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closed in finally so the writer is released even when flush throws.
            if ( bw != null )

                try
                {
                    bw.close();
                }
                catch ( IOException ex )
                {
                    ex.printStackTrace();
                }
        }
    }
}
