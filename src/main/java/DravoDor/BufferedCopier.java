package DravoDor;

class BufferedCopier extends PipelineStage {
   private byte[] buffer;
   private boolean limited;
   private long limit;
   private long written;
   private byte[] header = new byte[0];
   private BlockDecoder decoder = null;
   private boolean padded = false;

   public BufferedCopier(boolean padded, StreamPipeline parent) {
      super(parent);
      // Uses a working buffer of 131072 bytes (128 × 1024).
      buffer = new byte[131072];
      this.padded = padded;
   }

   private void reset() {
      written = 0L;
      limited = false;
      if (decoder != null) {
         decoder.reset();
      }
   }

   private void selectDecoder() {
      long p = this.getDescriptor().type;
      // Only these two descriptor types choose a decoder.
      if (p == 50528515L) {
         decoder = new ExtendedBlockDecoder();
      } else if (p == 3L) {
         decoder = new BasicBlockDecoder();
      }

      // The header is passed to the decoder only when not padded.
      if (!padded && decoder != null) {
         decoder.init(header);
      }

   }

   @Override
   public void run() throws Asn1Exception {
      this.selectDecoder();
      this.copyLoop(0L);
   }

   private void copyChunk(PositionedSink wb, int len) {
      if (this.limited) {
         // Example: limit 100, written 90 and len 32 means only 10 bytes are written.
         long left = this.limit - this.written;
         if (len > left) {
            len = (int)left;
         }
      }

      this.writeBytes(wb, this.buffer, 0, len);
      this.written += len;
   }

   private void writeBytes(PositionedSink wb, byte[] buf, int off, int len) {
      wb.write(buf, off, len);
   }

   private void copyLoop(long bytesLimit) {
      this.reset();
      int start = 0;
      // A limit of zero means no limit. run always passes zero.
      this.limited = bytesLimit != 0L;
      if (this.limited) {
         this.limit = bytesLimit;
      }

      while(!this.limited || this.written < this.limit) {
         int got = this.inputs.get(0).readInto(this.buffer, start, 131072 - start);
         // A negative read is treated as no new bytes, so a leftover tail is still decoded.
         if (got < 0) {
            got = 0;
         }

         int len = start + got;
         // Without a decoder (a descriptor type of neither kind) the bytes are copied as they are.
         int p = this.decoder == null ? len : this.decoder.decode(this.buffer, len, this.padded);
         // A result past len means the decoder wants more bytes than are held. The gap is zeroed
         // and decoding is repeated over it; no more than the bytes held are written.
         if (p > len) {
            for(int i = len; i < p; ++i) {
               this.buffer[i] = 0;
            }

            p = Math.min(this.decoder.decode(this.buffer, p, this.padded), len);
         }

         PositionedSink wb = this.outputs.get(0);
         // Zero with no new bytes means the input has ended: whatever is held is written once and
         // the loop ends. Zero after a short read means the decoder waits for more bytes.
         if (p == 0 && got == 0) {
            if (len == 0) {
               break;
            }

            this.copyChunk(wb, len);
            break;
         }

         this.copyChunk(wb, p);
         // Example: with len 1000 and p 900, bytes 900..999 move to 0..99, and the next read fills
         // from 100.
         start = 0;

         // keep the undecoded tail at the front of the buffer for the next read
         while(p < len) {
            this.buffer[start++] = this.buffer[p++];
         }
      }

   }

   @Override
   public void setHeader(byte[] s) {
      this.header = s;
   }
}
