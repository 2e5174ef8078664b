/*
 * Callbacks through which ListHelper reports progress text and the finished friend list.
 */
package com.telnevex.unfriend.Unfriend;

import java.util.List;

public interface ListGeneratorProgress {
    void onCompleteProgress(List<ListModel> modelList);
    void onProgress(int progress,String log);
}
