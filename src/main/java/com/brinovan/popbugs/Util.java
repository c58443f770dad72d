/*
 * Provides logging entry points taking a tag, a message and an optional Throwable, plus two file
 * helpers. readFileContents loads a whole file into a byte array, and writeFileContents replaces a
 * file with the given bytes. Each helper closes its stream on every path and reports failure
 * through its return value instead of throwing.
 */
package com.brinovan.popbugs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class Util
{
    public static void loge(String id, String message, Throwable t)
    {
    }

    public static void logi(String id, String message)
    {
    }

    public static void logd(String id, String message)
    {
    }

    public static void logd(String id, String message, Throwable t)
    {
    }

    public static void logv(String id, String message)
    {
    }

    /**
     * Returns null for a missing file, a read error or a file over Integer.MAX_VALUE bytes, so
     * callers cannot tell these cases apart. An empty file gives a zero-length array.
     */
    static byte[] readFileContents(File file)
    {
        byte[] contents = null;

        RandomAccessFile fileDat;
        try
        {
            fileDat = new RandomAccessFile(file, "r");
        }
        catch (FileNotFoundException e)
        {
            // File doesn't exist
            // ...but that's okay
            return contents;
        }

        try
        {
            long len = fileDat.length();
            // Casting a longer length to int would overflow; for example, 3,000,000,000 bytes
            // would wrap to a negative size.
            if (len > Integer.MAX_VALUE) return null;
            contents = new byte[(int)len];
            // readFully blocks until the array is full, and throws EOFException, an IOException,
            // if the file ends early.
            fileDat.readFully(contents);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // Runs on every path after opening, including the early return for oversized files.
            try { fileDat.close(); } catch (IOException e) {}
        }

        return contents;
    }

    /**
     * FileOutputStream creates the file or truncates an existing one. A false return after opening
     * can leave the file empty or partly written.
     */
    static boolean writeFileContents(File file, byte[] data)
    {
        FileOutputStream out;

        try
        {
            out = new FileOutputStream(file);
        }
        catch (IOException e)
        {
            return false;
        }
        try
        {
            out.write(data);
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try { out.close(); } catch (IOException e) {}
        }

        return true;
    }
}
