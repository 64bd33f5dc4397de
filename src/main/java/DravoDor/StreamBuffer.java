/*
 * Wraps one output and one input stream and adds every byte written or read to a single running
 * total. Output goes either to a stream the caller supplies or to a buffered file named by
 * fileName inside a directory. Closing skips the caller's streams unless forced, and the ownsInput
 * flag decides whether the input is closed.
 */
package DravoDor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamBuffer extends BaseStream {
   String name = "";
   String description = "";
   OutputStream output = null;
   boolean writesToFile = false;
   InputStream input = null;
   boolean ownsInput = false;
   long bytesTransferred = 0L;
   String fileName = "";
   String filePath = "";
   int offset = 0;
   int maxSize = 0;
   boolean eof = false;

   StreamBuffer(int maxSize) {
      this.maxSize = maxSize;
   }

   public void open(String directory, OutputStream stream, boolean overwrite) throws Asn1Exception {
      // A supplied stream wins over the directory; when neither applies, the output stays as it
      // was.
      if (stream != null) {
         this.writesToFile = false;
         this.output = stream;
      } else if (directory != null && directory.length() > 0 && this.fileName != null && this.fileName.length() > 0) {
         this.writesToFile = true;
         if (!directory.endsWith("/")) {
            directory = directory + "/";
         }

         // With overwrite off, an existing target file raises error 613 before anything is opened.
         if (!overwrite && (new File(directory + this.fileName)).exists()) {
            throw new Asn1Exception(613, "LocalFile exists and Overwrite is set to False.");
         }

         try {
            this.output = new BufferedOutputStream(new FileOutputStream(directory + this.fileName));
         } catch (IOException e) {
            throw new Asn1Exception(e);
         }
      }

   }

   public void write(byte[] data) throws IOException {
      // Null or empty data counts nothing, and bytes are counted even when no output is open.
      if (data != null && data.length > 0) {
         this.bytesTransferred += data.length;
         if (this.output != null) {
            this.output.write(data);
         }
      }

   }

   public int read(byte[] buffer) throws IOException {
      // Requires input to be set first; end of stream (-1) and zero-length reads leave the count
      // unchanged.
      int count = this.input.read(buffer);
      if (count > 0) {
         this.bytesTransferred += count;
      }

      return count;
   }

   public void close(boolean force) throws IOException {
      // Caller-supplied output is closed only when forced.
      if (this.output != null && (this.writesToFile || force)) {
         this.output.close();
      }

      if (this.input != null && (this.ownsInput || force)) {
         this.input.close();
      }

   }

   public void closeQuietly(boolean force) {
      try {
         this.close(force);
      } catch (IOException ignored) {
      }

   }

   public int getBytesTransferred() {
      // The long total is passed through clampToInt to fit the int return type.
      return clampToInt(this.bytesTransferred);
   }
}
