package DravoDor;

class DefaultReply extends ReplyDecoder {
    public DefaultReply() {
        // Only sets the expected tag; everything else is inherited from ReplyDecoder.
        this.expectedTag = 0xa1;
    }
}
