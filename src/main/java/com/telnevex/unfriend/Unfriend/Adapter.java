/*
 * Binds ListModel rows into list_item views, loading each picture with Glide and showing its
 * message count. selectedList holds the selection. Check boxes reflect it on bind and update it on
 * change, while selectItems and deSelectAllItems rewrite it and redraw every row.
 */
package com.telnevex.unfriend.Unfriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telnevex.unfriend.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the friend list, each with a check box that adds the friend to selectedList. A null
 * list shows no rows.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
    List<ListModel> itemList;
    Context context;
    /**
     * Holds the selected models in the order they were selected; callers read it directly.
     */
    public ArrayList<ListModel> selectedList = new ArrayList<>();

    public Adapter(List<ListModel> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    public void setItemList(List<ListModel> itemList) {
        // Does not call notifyDataSetChanged, and leaves selectedList untouched.
        this.itemList = itemList;
    }

    /**
     * Selects the first n rows of the current order, all of them when there are fewer.
     */
    public void selectItems(int n) {
        selectedList.clear();
        // Stops at the row count, so selectItems(40) on 25 rows selects 25, and n of zero or less
        // selects nothing.
        for (int i = 0; i < n && i < getItemCount(); i++) {
            selectedList.add(itemList.get(i));
        }
        notifyDataSetChanged();
    }

    public void deSelectAllItems() {
        selectedList.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final ListModel model = itemList.get(position);
        holder.name.setText(model.getName());
        holder.count.setText("Messages : " + model.getMessageCount());
        Glide.with(context).load(model.getDpUrl()).into(holder.dp);
        // A recycled holder still carries the previous row's listener. Without this removal,
        // setChecked would fire it and add or remove that earlier row's model.
        holder.check.setOnCheckedChangeListener(null);
        // Uses List.contains, so the result depends on how ListModel defines equality.
        holder.check.setChecked(selectedList.contains(model));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedList.add(model);
                } else {
                    selectedList.remove(model);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, which also keeps selectItems from reading it.
        return itemList == null ? 0 : itemList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        CircleImageView dp;
        TextView name, count;
        CheckBox check;

        Holder(View view) {
            super(view);
            dp = view.findViewById(R.id.dp);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.count);
            check = view.findViewById(R.id.check);
        }
    }
}
