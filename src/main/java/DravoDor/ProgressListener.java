/*
 * Callback that receives one progress event with its query, path, text and counters.
 */
package DravoDor;

interface ProgressListener
{
	void onEvent(int startDepth, String query, int progressPercent, String path, String text, String downloadedFile, String downloadAttribute, int level, int mode, int totalRoutes);
}
