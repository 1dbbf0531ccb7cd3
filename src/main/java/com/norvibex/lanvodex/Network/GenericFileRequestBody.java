/*
 * Streams an OkHttp request body made of optional UTF-8 header text ended by CRLF, followed by the
 * file's bytes. The bytes are copied in reads of up to 2048 bytes, and the running total is
 * reported to the listener. cancelRequest, possibly from another thread, stops the copy loop at
 * its next check. setSpdyCall must be called before writeTo, because an uncancelled write attaches
 * a duration_bytes trailer through that call; without it the write ends in the generic failure
 * path.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.MessagingUtilities.GenericUploadListener;
import com.norvibex.lanvodex.MessagingUtilities.VideoMessagingUtilities;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class GenericFileRequestBody extends RequestBody
{

    private static final int SEGMENT_SIZE = 2048;
    private final File file;
    private final String contentType;
    private final GenericUploadListener listener;
    private String messageHeaders;
    private Call spdyCall;
    /**
     * volatile so a cancel set on another thread is seen by the loop in readData.
     */
    private volatile boolean isRequestCancelled = false;

    public GenericFileRequestBody(File file, String contentType, GenericUploadListener listener)
    {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    public GenericFileRequestBody(File file, String contentType,String headers, GenericUploadListener listener)
    {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
        messageHeaders = headers;
    }

    public void setSpdyCall (Call c)
    {
        spdyCall = c;
    }

    public void cancelRequest(boolean b)
    {
        isRequestCancelled = b;
    }

    @Override public long contentLength()
    {
        return file.length();
    }

    @Override public MediaType contentType()
    {
        return MediaType.parse(contentType);
    }

    @Override public void writeTo(BufferedSink sink)
    {

        Source    source              = null;
        long      totalBytesWritten   = 0;
        try
        {
            if (messageHeaders != null)
            {
                // encode all headers with UTF-8
                byte[] fullHeaderText = messageHeaders.getBytes("UTF8");

                // terminate the headers with the "0D 0A" bytes
                int totalBodyLength = fullHeaderText.length + 2;
                byte[] finalHeaders = new byte[totalBodyLength];
                System.arraycopy(fullHeaderText, 0, finalHeaders, 0, fullHeaderText.length);
                finalHeaders[fullHeaderText.length] = 0x0D;
                finalHeaders[fullHeaderText.length + 1] = 0x0A;
                ByteArrayInputStream bodyStream = new ByteArrayInputStream (finalHeaders);

                source = Okio.source(bodyStream);
                // totalBytesWritten carries over into the file copy, so progress counts include
                // the header bytes ahead of the file bytes.
                totalBytesWritten = readData(source, sink, totalBytesWritten);
            }

            source = Okio.source(file);
            totalBytesWritten = readData(source, sink, totalBytesWritten);

            // Cancellation is checked only after both copies. A cancel mid-copy ends readData
            // early without an exception, so it lands in the else branch.
            if (!isRequestCancelled)
            {
                Headers.Builder extraHeader = new Headers.Builder();
                // The trailer value is the file length from contentLength, sent after the body on
                // the call given to setSpdyCall.
                extraHeader.add("duration_bytes", Long.toString(contentLength()));
                spdyCall.setRequestTrailers(extraHeader.build());
            }
            else
            {
                // A cancelled write reports failure to the listener and returns normally instead
                // of throwing.
                if(listener != null)
                    listener.onFailed(new Throwable("Cancelled by user"), VideoMessagingUtilities.FILE_NOT_CREATED);
            }


        }
        catch (Exception e)
        {
            // request canceled by user or server failed - to get here Exception
            if(listener != null)
                listener.onFailed(e, VideoMessagingUtilities.GENERIC_ERROR);
        }
        finally
        {
            // Closes the most recently assigned source: the file source once it is opened, or the
            // header source if opening the file threw.
            Util.closeQuietly(source);
        }

    }

    private long readData (Source source, BufferedSink sink, long totalBytesWritten) throws IOException
    {
        while (!isRequestCancelled)
        {
            // Reads up to 2048 bytes directly into the sink's buffer and flushes each segment, so
            // progress tracks bytes handed to the sink; -1 marks the end of the source.
            long bytesRead = source.read(sink.buffer(), SEGMENT_SIZE);
            if (bytesRead == -1) break;

            totalBytesWritten += bytesRead;
            sink.flush();

            // Update progress listener here
            if(listener != null)
                listener.onTransfer((int)totalBytesWritten);
        }
        return totalBytesWritten;
    }
}
