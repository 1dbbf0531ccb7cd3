package com.norvibex.lanvodex.Network;

import ch.boye.httpclientandroidlib.entity.InputStreamEntity;

import com.norvibex.lanvodex.Utils.RVLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * InputStreamEntity whose writeTo sizes its buffer between 8 KB and 64 KB from the content length
 */
public class LanvodexInputStreamEntity extends InputStreamEntity
{
    private static RVLog logger   = new RVLog("LanvodexInputStreamEntity");
    private static final int MIN_BUFFER_SIZE = 1024 * 8; //8 KB
    private static final int MAX_BUFFER_SIZE = 1024 * 64;
    
    /**
     * Kept here because writeTo reads the stream and length directly.
     */
    private long length;
    private InputStream content;
    private String messageId;
    
    public LanvodexInputStreamEntity(final InputStream instream, final long length, String messageId)
    {
        super(instream, length);
        this.length = length;
        this.content = instream;
        this.messageId = messageId;
    }
    
    /*
     * Copies the content to the stream; a negative length reads until end of stream,
     * otherwise at most length bytes are written. The input stream is always closed.
     * 
     * @param outstream OutputStream to write to
     */
    public void writeTo(final OutputStream outstream) throws IOException
    {
        if (outstream == null)
        {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = this.content;
        try
        {
            int l;
            long remaining = this.length;
            // A negative (unknown) length uses 8 KB, and anything over 64 KB is capped. Otherwise
            // the buffer is exactly the length: 1000 bytes gives a 1000-byte buffer, and 0 gives
            // an empty one.
            int buffersize = remaining < 0 ? MIN_BUFFER_SIZE : (remaining > MAX_BUFFER_SIZE) ? MAX_BUFFER_SIZE : (int)remaining;
            byte[] buffer = new byte[buffersize];

            if (this.length < 0) 
            {
                while ((l = instream.read(buffer)) != -1)
                {
                    outstream.write(buffer, 0, l);
                }
            }
            else
            {
                // A stream ending before length bytes stops the copy without an error.
                while (remaining > 0)
                {
                    l = instream.read(buffer, 0, (int)Math.min(buffer.length, remaining));
                    if (l == -1)
                        break;
                    outstream.write(buffer, 0, l);
                    remaining -= l;
                }
            }
        }
        finally
        {
            // Closed even when a read or write throws.
            instream.close();
        }
    }
}
