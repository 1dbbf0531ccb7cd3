/*
 * Caches one audio message in a file that a writer fills while a reader consumes it, possibly at
 * the same time. Written bytes go first into a fixed in-memory buffer and are pushed to a
 * RandomAccessFile when they would overflow it or on flush. The readable data is therefore the
 * file up to fileWritePos, followed by memWritePos buffered bytes. Readers and writers attach and
 * detach through attachDetachReader and attachDetachWriter, which open the file on first use and
 * close it once neither is attached. Position changes happen under rwLock, and a reader that has
 * run past the written data blocks on availCond until wakeUpReader signals more bytes, the end, or
 * a state change.
 */
package com.norvibex.lanvodex.AudioControl;

import android.os.Bundle;

import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioMessageCache {
    
    private static final int FS_CHUNK_SIZE = 4096;
    private static RVLog logger = new RVLog("AudioMessageCache"); 
    
    private int durationMs;
    private int durationBytes;

    private String messageId;
    private String messageFilename;
    private RandomAccessFile backingFile;

    /**
     * Holds bytes written after fileWritePos; its length is how much can be buffered before
     * write() flushes to the file.
     */
    private byte[] memBuffer = new byte[4736];
    /**
     * fileWritePos is the file offset where memBuffer's contents begin, and memWritePos is how
     * many bytes memBuffer holds, so the next write lands at fileWritePos + memWritePos.
     */
    private volatile int fileWritePos = 0;
    private volatile int memWritePos = 0;
    private volatile int readPos = 0;
    /**
     * Set by wakeUpReader and cleared by the reader that wakes in waitForMore, so a reader
     * arriving later does not consume an old signal.
     */
    private volatile boolean dataInMemory;
    private volatile boolean reading = false;
    private volatile boolean writing = false;
    /**
     * The total message length once known: the file length when opened without a writer, or the
     * write position at markWrittenToEnd.
     */
    private volatile int endPos = 0;
    private volatile boolean writtenToEnd = false;

    private CachedOutputStream os = new CachedOutputStream();
    private CachedInputStream is = new CachedInputStream();

    private Lock availLock = new ReentrantLock();
    private Condition availCond = availLock.newCondition();
    private Lock rwLock = new ReentrantLock();

    
    
    
    public class CachedInputStream extends InputStream {
    	
    	/**
    	 * Buffered range is [fileWritePos, fileWritePos + memWritePos); e.g. fileWritePos 8192 and
    	 * memWritePos 100 cover positions 8192 to 8291.
    	 */
    	boolean isInMemory(int position) {
    		if (position >= fileWritePos && 
    		    position <  fileWritePos + memWritePos) {
    			return true;
    		}
    		return false;
    	}
    	
    	/**
    	 * Once something has been flushed, the file covers positions below fileWritePos; before
    	 * that, endPos (the file length found on open) bounds what can be read from disk.
    	 */
    	boolean isInFileSpace(int position) {
    		if( fileWritePos > 0) {
	    		if (position <  fileWritePos) {
	    			return true;
	    		}
    		} else if (endPos > 0) {
    			if (position <  endPos ) {
    				return true;
    			}
    		}
    		return false;
    	}
        public String toString() {
        	return AudioMessageCache.this.toString();
        }
        
        /**
         * Moves readPos with no clamping, unlike setReadPosition.
         */
        public void advanceByAmount(int amount) {
        	try {
        		rwLock.lock();
        		readPos += amount;
        	} finally {
        		rwLock.unlock();
        	}
        }
        
        public int getReadPosition() {
    		return readPos;
        }
        
        public int getEndPosition() {
    		return endPos;
        }
        
        /**
         * A finished message caps the position at endPos; otherwise, with a writer attached, it is
         * capped at the furthest known byte. E.g. fileWritePos 4096, memWritePos 200 and endPos 0
         * turn a request for 5000 into 4296. With no file open nothing changes.
         */
        public void setReadPosition(int newPosition) {
        	try {
        		rwLock.lock();

                if (backingFile != null) {
                	if(isWrittenToEnd()) {
            			if (newPosition > endPos ) {
            				readPos = endPos;
            			} else {
            				readPos = newPosition;
            			}
            		} else {
	            		int validTill = Math.max(fileWritePos + memWritePos, endPos);
	            		if(isOpenForWriting() && newPosition > validTill) {
	            			readPos = validTill;
	            		} else {
	            			readPos = newPosition;
	            		}
            		}
                }
        	} finally {
        		rwLock.unlock();
        	}
        }
        
        /**
         * Masks to 0..255 so a stored byte value of -1 is not mistaken for end of stream.
         */
        public int read() throws IOException {
        	byte[] back = new byte[1];
        	int n = this.read(back);
        	return n == -1 ? -1 : back[0] & 0xFF;
        }
        
        public int read(byte[] readBytes) throws IOException {
        	return read(readBytes, 0, readBytes.length);
        }
        
        public int read(byte[] readBytes, int off, int len) throws IOException {
        	return actualReadOrPeek(readBytes, off, len, true, true);
        }
        
        /**
         * Peeking copies like read but leaves readPos alone; with block false it returns 0 instead
         * of waiting when a writer is attached but no data is there yet.
         */
        public int peek(byte[] readBytes, boolean block) throws IOException { 
            return actualReadOrPeek(readBytes, 0, readBytes.length, false, block);
        }
        
        public int peek(byte[] readBytes, int off, int len, boolean block) throws IOException {
        	return actualReadOrPeek(readBytes, off, len, false, block);
        }

        
        private void seekToReadPosIfRequired() throws IOException{
        	if (backingFile.getFilePointer() != readPos) {
                backingFile.seek(readPos);
        	}
        }
        
        /**
         * Caller must hold rwLock. It is released while waiting so the writer can progress, then
         * re-acquired before the caller's loop re-checks the state.
         */
        private void waitForMore() {
        	rwLock.unlock();
            try {
                availLock.lock();
                while (!dataInMemory)
                	availCond.await();
                // clear flag
                dataInMemory = false;
            } catch (InterruptedException e) {
            } finally {
                availLock.unlock();
            }
            //re lock the read and write lock		   			   
            rwLock.lock();
        }
        
        /**
         * Loops under rwLock until it has a result: -1 at the known end, a slice of memBuffer if
         * readPos is buffered, a disk read if readPos is already flushed, or else a wait (block)
         * or 0. Without a writer it reads straight from the file. If no reader is attached the
         * loop never runs and -1 is returned.
         */
        public int actualReadOrPeek(byte[] readBytes, int off, int len, boolean changeRead, boolean block) throws IOException {
            int bytesRead = -1;
            try {
            	rwLock.lock();
            	while(reading) {
		            if (backingFile == null) {
		                throw new IOException("File " + messageFilename + " is not open for reading, forget to call openForReading() ?");
		            }
		            // The readPos > 0 check keeps a reader at position 0 from stopping while
		            // endPos is still 0.
		            if (readPos > 0 && readPos ==  endPos) {
	            	    bytesRead = -1;
	            	    break;
		            }
		            if (writing) {
		                if (isInMemory(readPos)) {
		                	//in memory
		                	int  memReadPos = readPos - fileWritePos ;
		                	// Copies no more than is buffered past readPos; e.g. fileWritePos
		                	// 4096, memWritePos 300 and readPos 4200 leave 196 bytes, so len 1024
		                	// copies 196 from memBuffer offset 104.
		                	if (len < ((fileWritePos + memWritePos) - readPos)) {
		                		bytesRead = len;
		                	} else {
		                		bytesRead = (fileWritePos + memWritePos) - readPos;
		                	}

		                    System.arraycopy(memBuffer, memReadPos, readBytes, off, bytesRead);
		                    if (changeRead) {
		                    	readPos +=  bytesRead;
		                    }
		                    break;
		                } else if(isInFileSpace(readPos)) {
		                	// This resolves to the enclosing cache's flush, so buffered bytes
		                	// reach the file before it is read.
		                	flush();
		                	// The flush leaves the file pointer at the write end, so the seek back
		                	// to readPos is required.
		                	seekToReadPosIfRequired();
		                	bytesRead = backingFile.read(readBytes, off, len);
		                    if (changeRead) {
		                    	readPos+=bytesRead;
		                    }
		                    break;
		                } else if (block){
		                	waitForMore();
		                	continue;
		                } else {
		                	bytesRead = 0;
		                	break;
		                }
		            } else {
		            	// With no writer the file is the whole message; readPos advances only on a
		            	// positive count, so end of file (-1) does not move it back.
		            	seekToReadPosIfRequired();
		            	bytesRead = backingFile.read(readBytes, off, len);
	                    if (changeRead && bytesRead > 0) {
	                    	readPos+=bytesRead;
	                    }
		            	break;
		        	} 
            	}
           } finally {
            	rwLock.unlock();
           }
       	   return bytesRead;
       }
    }
    
    public class CachedOutputStream extends OutputStream {
    	public String toString() {
        	return AudioMessageCache.this.toString();
        }
    	
        /**
         * Buffered bytes are flushed at the old position first; if that flush throws, the position
         * is left unchanged and no error reaches the caller.
         */
        public void setWritePosition(int newPosition) {
        	try {
        		rwLock.lock();
        		flush();
        		fileWritePos =  newPosition;
	        } catch (Exception e) {
	            
	        } finally {
	            rwLock.unlock();
	        }
        }

        /**
         * Logical end of the written data: the flushed part plus the buffered part.
         */
        public int getWritePos() {
            int writePos = 0;
        	try {
        		rwLock.lock();
        		writePos = fileWritePos + memWritePos;
	        } finally {
	            rwLock.unlock();
	        }
        	return writePos;
        }

        @Override
        public void write(int oneByte) throws IOException {
            byte[] temp = { (byte) oneByte };
            this.write(temp);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            this.write(buffer, 0, buffer.length);
        }

        /**
         * Flushes memBuffer if the new bytes would not fit, writes a block larger than memBuffer
         * straight to the file, otherwise copies into memBuffer, and wakes readers each time. E.g.
         * with 4700 bytes buffered, a 100-byte write first flushes 4700 and then buffers 100.
         */
        @Override
        public void write(byte[] buffer, int off, int len) throws IOException {
	        try {
	            rwLock.lock();
	            if(writing) {
		            if (fileWritePos + len > Integer.MAX_VALUE) {
		                throw new IOException("File too big, reached integer limit");
		            }
		            // Places the file pointer for the direct write below; flush seeks on its own.
		            if (backingFile.getFilePointer() != fileWritePos) {
		                backingFile.seek(fileWritePos);
		            }
		            if (memWritePos + len > memBuffer.length) {
			                flush();
		            }
		            if (len > memBuffer.length) {
		                backingFile.write(buffer, off, len);
		                fileWritePos += len;
		                // Setting len to 0 turns the following copy and position update into
		                // no-ops.
		                len = 0;
		            }
		            System.arraycopy(buffer, off, memBuffer, memWritePos, len);
	
				     memWritePos += len;
		            // signal waiting readers that new data is available
		            wakeUpReader();
	            } else {
	            	throw new IOException("File " + messageFilename + " is not open for writing, forget to attach writer ?");
	            }
	        } finally {
	            rwLock.unlock();
	        }
        }

        /**
         * Writes memBuffer's contents at fileWritePos and empties it; this does nothing unless a
         * writer is attached.
         */
        public void flush() throws IOException {
        	try {
        		rwLock.lock();
	            if(writing) {
		            if (backingFile.getFilePointer() != fileWritePos) {
		                backingFile.seek(fileWritePos);
		            }
		            backingFile.write(memBuffer, 0, memWritePos);
		            fileWritePos += memWritePos;
		            memWritePos = 0;
	        	}
        	} finally {
		        rwLock.unlock();
        	}
        }
    }
    
    
    /**
     * Ensures the message's parts directory exists and records the message file path; a failure to
     * create the directory propagates as an undeclared IOException.
     */
    public AudioMessageCache(String msgId) { 
            try {
                messageId = msgId;
                String partDirPath = AudioCache.getMessageDirPath(msgId) + File.separator + "parts";
				if (!new File(partDirPath).exists()) {
					if (!new File(partDirPath).mkdirs()) {
						throw new IOException("Cannot make directory: " + partDirPath);
					}
				}
				messageFilename = AudioCache.getMessagePath(msgId);
			} catch (IOException e) {
				throw AudioMessageCache.<RuntimeException>sneakyThrow(e);
			} 
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked under erasure, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }
    
    public String toString() {
       int writePos = memWritePos + fileWritePos;
       return String.format(Locale.US, "reading: %s writing: %s cache: %s readPos: %d writePos: %d memWritePos: %d fileWritePos: %d endPos: %d writtenToEnd: %s HC:%d" ,
                    reading, writing, messageId, readPos, writePos, memWritePos, fileWritePos, endPos, writtenToEnd, this.hashCode());
    }
    
    /**
     * Asks the storage manager to clean up this message's audio data by message id, holding rwLock
     * so no read or write runs meanwhile.
     */
    public void removeFile() {
        try {
        	rwLock.lock();
        	StorageManager sMp  = StorageManager.getInstance();
    		Bundle filter = new Bundle();
    		filter.putInt("remove_from", 3001);
    		filter.putString("msg_id", messageId);
    		sMp.cleanupCache(STORAGE_TYPES.DATA_TYPE_AUDIO, filter);
        } finally {
        	rwLock.unlock();
        }
    }

    public InputStream getInputStream() {
        return is;
    }

    public OutputStream getOutputStream() {
        return os;
    }

    public void write(byte[] bytes) throws IOException{
    	if(os != null) {
    		os.write(bytes);
    	} else {
    		int level = Debug.AudioMessageCache.logLevel;
    	}
    }
    
    /**
     * Only with a writer attached: creates an END marker in the message directory, fixes endPos at
     * the current write position, and wakes readers so they see the end.
     */
    public void markWrittenToEnd() throws IOException {
        try {
        	rwLock.lock();
            if(writing ) {
                new File(AudioCache.getMessageDirPath(messageId) + File.separator + "END").createNewFile();
                endPos = fileWritePos + memWritePos;
                writtenToEnd = true;
                wakeUpReader();
            }
        } finally {
            rwLock.unlock();
        }
    }

    public void flush() throws IOException {
    	try {
    		rwLock.lock();
    		os.flush();
    	} finally {
    		rwLock.unlock();
    	}
    }
    
    /**
     * Compares the file's size with len as a whole percent, treating len 0 as 1; e.g. 512 bytes on
     * disk with len 2048 gives 25.
     */
    public static int getPercentageDownloaded(String msgId, int len) {
    	long size = 1;
    	if(len != 0) {
    		size = len;
    	}
    	int percentage = (int) ((((float)AudioMessageCache.offlineSize(msgId)) / size)*100.0);
    	return percentage;
    }
    
    public static int computeScrubClampPercent(int unclamped, int max) {
    	return Math.min(unclamped, max);
   	}
    
    /**
     * Also detects a message completed earlier. The END marker counts only if the file has data or
     * a writer is attached, and endPos is taken from the file size while it is still 0. Once true,
     * the flag is not re-checked here.
     */
    public boolean isWrittenToEnd() {
        try {
        	rwLock.lock();
            long offlineSize = offlineSize(messageId);
            if (!writtenToEnd) {
            	if (new File(AudioCache.getMessageDirPath(messageId) + File.separator + "END").exists()) {
            		if (offlineSize == 0 && ! writing) {
            			writtenToEnd = false;
            		} else {
            			writtenToEnd = true;
            			if (endPos == 0 && offlineSize > 0) {
            				endPos = (int)offlineSize;
            			}
            		}
            	}
            }
        } finally {
            rwLock.unlock();
        }
        return writtenToEnd;
    }

    public int getFileWritePos() {
        return fileWritePos;
    }
    

    /**
     * The flag is set under availLock before signalAll, so a reader that checks it afterwards sees
     * it and does not wait.
     */
    public void wakeUpReader() {
        try {
            availLock.lock();
            dataInMemory = true;
            availCond.signalAll();
        } finally {
            availLock.unlock();
        }
    }

    /**
     * Closes the shared file only when neither reader nor writer is attached; a failed close leads
     * to removeFile.
     */
    private void closeIfRequired() {
    	try {
    		if (!reading && !writing) {
    			if (backingFile != null) {
				    backingFile.close();
				    backingFile = null;
    			}
    		}	
    	}catch (IOException e) {
    		removeFile();
    	}
    }

    /**
     * Mode "rw" creates the file if absent. Without a writer, endPos becomes the current file
     * length so reads stop there. A failure leads to removeFile.
     */
    private void openIfRequired() {
		try {
		    if(backingFile == null) {
				backingFile = new RandomAccessFile(messageFilename, "rw");
			}
			if(!writing) {
				endPos = (int)backingFile.length();
			}
		} catch (IOException e) {
			removeFile();
		}
    }


    
    /**
     * Detaching wakes a reader blocked in waitForMore, whose loop then ends because reading is
     * false.
     */
    public void attachDetachReader(boolean flag) {
    	try {
    		rwLock.lock();
    		if(flag) {
        		reading = true;
        		openIfRequired();
        	} else {
        		reading = false;
        		closeIfRequired();
        		wakeUpReader();
        	}
    	} finally {
			rwLock.unlock();
		}
    }
    
    /**
     * On attach the file is opened before writing is set, so openIfRequired still takes endPos
     * from the file length. On detach, buffered bytes are flushed before writing is cleared,
     * because flush does nothing afterwards.
     */
    public void attachDetachWriter(boolean flag) {
    	try {
    		rwLock.lock();
    		if(flag) {
    			openIfRequired();
        		writing = true;
        	} else {
        		try {
        			os.flush();
        		} catch (IOException e) {
        		}
        		writing = false;
        		closeIfRequired();
        	}
    		wakeUpReader();
    	} finally {
			rwLock.unlock();
		}
    }
    
    public boolean isOpenForReading() {
    	return reading;
    }
    
    public boolean isOpenForWriting() {
    	return writing;
    }
    
    /**
     * readOnly true only rewinds the reader; false resets the write positions and endPos, dropping
     * buffered bytes without changing the file.
     */
    public void resetReaderWriter(boolean readOnly) {
    	try {
    		rwLock.lock();
    		if(readOnly) {
    			readPos = 0;
    		} else {
        		fileWritePos = 0;
        		memWritePos = 0;
        		endPos = 0;
    		}
        } finally {
			rwLock.unlock();
		}
    }
    
    
    public void setDurationMs(int duration) {
    	durationMs = duration;
    }
    
    public int getDurationMs() {
    	return durationMs;
    }
    
    public void setDurationBytes(int duration) {
    	durationBytes = duration;
    }
    
    public int getDurationBytes() {
    	return durationBytes;
    }
    
    /**
     * Opens the message file read-only to get its length; any failure, such as a missing file,
     * yields 0.
     */
    public static long offlineSize(String messageId) {
        try {
            RandomAccessFile f = new RandomAccessFile(AudioCache.getMessagePath(messageId), "r");
            long ret = f.length();
            f.close();
            return ret;
        } catch (Exception e) { return 0; }
    }

    public void setReadPosition(int position) {
    	if (is != null) {
    		is.setReadPosition(position);
    	}
    }
    
    public int getReadPosition() {
    	if(is != null) {
    		return is.getReadPosition();
    	}
    	return -1;
    }
    
    public void setWritePosition(int position) {
    	if(os != null) {
    		os.setWritePosition(position);
    	}
    }    
}
