package no.fenreza.poseidon.video;

import no.fenreza.lib.dm.DataNode;

/**
 * Interface for classes retrieving list of videos.
 */
public interface VideoListRetriever {

    /**
     * Start collecting JSON
     * @param listener Receiver of the result
     */
    public void execute(VideoListListener listener);


    /**
     * Callback from VideoListRetriever
     */
    public interface VideoListListener {

        /**
         * Called on successful retrieval of JSON
         * @param replyData Parsed video list data, may be null
         */
        public void onVideoList(DataNode replyData);

        /**
         * Error retrieving JSON
         * @param code Error code
         * @param message Error description
         * @param e Cause, may be null
         */
        public void onVideoListError(int code, String message, Exception e);
    }
}
