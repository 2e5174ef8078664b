/*
 * Sorts the given list in place by one of ten orders chosen by index, reporting 90 percent
 * progress first and handing the same list to onCompleteProgress afterwards. Each "Up" comparator
 * puts larger counts first and its "Down" partner negates it to put smaller counts first, so even
 * indexes give largest-first and odd ones smallest-first. Both progress calls go to the Context
 * passed in, which must implement ListGeneratorProgress.
 */
package com.telnevex.unfriend.Unfriend;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sort {
    List<ListModel>list;
    ListGeneratorProgress listGeneratorProgress;
    /**
     * The cast throws ClassCastException if the context does not implement ListGeneratorProgress.
     */
    public Sort(List<ListModel>list, Context context){
        this.list=list;
        this.listGeneratorProgress=(ListGeneratorProgress) context;
    }

    public void getSortedList(int index){
        listGeneratorProgress.onProgress(90,"Sorting List...");

        // Collections.sort is stable, so friends with equal counts keep their previous order. An
        // index outside 0 to 9 leaves the list unchanged but still completes.
        switch (index){
            case 0:
                Collections.sort(list,new SortByMutualUp());
                break;
            case 1:
                Collections.sort(list,new SortByMutualDown());
                break;
            case 2:
                Collections.sort(list,new SortByMessageUp());
                break;
            case 3:
                Collections.sort(list,new SortByMessageDown());
                break;
            case 4:
                Collections.sort(list,new SortByReactUp());
                break;
            case 5:
                Collections.sort(list,new SortByReactDown());
                break;
            case 6:
                Collections.sort(list,new SortByCommentUp());
                break;
            case 7:
                Collections.sort(list,new SortByCommentDown());
                break;
            case 8:
                Collections.sort(list,new SortBySumUp());
                break;
            case 9:
                Collections.sort(list,new SortBySumDown());
                break;
            default:
                break;
        }
        // Runs after every branch, whatever index was chosen.
        Log.i("sort","default");

        // Sorting is done in place, so the caller's own list object is reordered as well.
        listGeneratorProgress.onCompleteProgress(list);

    }
    class  SortByMutualUp implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            // With mutual counts 3 and 7, compare(3, 7) returns 4, so 3 goes after 7 and larger
            // counts come first.
            return compareModel.getMutualCount()-model.getMutualCount();
        }
    }
    class  SortByMutualDown implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            // Negating the difference turns it around: compare(3, 7) returns -4, so 3 comes first.
            return -(compareModel.getMutualCount()-model.getMutualCount());
        }
    }
    class  SortByMessageUp implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return compareModel.getMessageCount()-model.getMessageCount();
        }
    }
    class  SortByMessageDown implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return -(compareModel.getMessageCount()-model.getMessageCount());
        }
    }
    class  SortByReactUp implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return compareModel.getReactCount()-model.getReactCount();
        }
    }
    class  SortByReactDown implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return -(compareModel.getReactCount()-model.getReactCount());
        }
    }
    class  SortByCommentUp implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return compareModel.getCommentCount()-model.getCommentCount();
        }
    }
    class  SortByCommentDown implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return -(compareModel.getCommentCount()-model.getCommentCount());
        }
    }
    class  SortBySumUp implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            // getSum adds all four counts, so this orders friends by total activity, highest
            // first.
            return compareModel.getSum()-model.getSum();
        }
    }
    class  SortBySumDown implements Comparator<ListModel>{
        public int compare(ListModel model, ListModel compareModel) {
            return -(compareModel.getSum()-model.getSum());
        }
    }
}
