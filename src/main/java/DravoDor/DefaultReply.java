package DravoDor;

class DefaultReply extends KeyEncoder {
    public DefaultReply() {
        // Only sets the expected tag; everything else is inherited from KeyEncoder.
        this.expectedTag = 0xa1;
    }
}
