package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of coder stages over one stream, as in a 7z folder: run runs the stages in the order
 * they were made.
 */
class StreamPipeline {
    final List<PipelineStage> stages = new ArrayList<>();

    void run() {
        for (PipelineStage stage : stages) {
            stage.run();
        }
    }
}
