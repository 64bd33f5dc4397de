package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * One coder of a StreamPipeline: it reads its inputs and writes its outputs. The descriptor names
 * the coder (a 7z method id) and the header carries its properties.
 */
abstract class PipelineStage {
    static final class Descriptor {
        final long type;

        Descriptor(long type) {
            this.type = type;
        }
    }

    final List<ByteChunkSink> inputs = new ArrayList<>();
    final List<PositionedSink> outputs = new ArrayList<>();
    private Descriptor descriptor;

    PipelineStage(StreamPipeline parent) {
        parent.stages.add(this);
    }

    Descriptor getDescriptor() {
        return descriptor;
    }

    void setDescriptor(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    public abstract void run() throws Asn1Exception;

    public abstract void setHeader(byte[] header);
}
