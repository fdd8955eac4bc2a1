package com.selvario.kou.adam;

/**
 * Passes the metadata result for one item back to the activity.
 */
final class Audio567231_MetadataResultCallback
    implements MetadataFetchTask.DownloadListener {
        final Audio567231 this$0;
        final AudioItem val$item;


    Audio567231_MetadataResultCallback(Audio567231 audio567231userinterface, AudioItem audioitem)
    {
        this$0 = audio567231userinterface;
        val$item = audioitem;

    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String msg, int resultCode)
    {
        // Only codes -1 and -3 keep the message in lastBadHtml; other failures are dropped.
        switch(resultCode)
        {
        default:
            break;

        case -1:
        case -3:
            this$0.lastBadHtml = msg;
            break;
        }
    }
}
