/*
 * Base adapter for ListView rows that caches each row's child views in a Map stored as the row's
 * tag. getView inflates the row layout only when no recycled view is offered, lets the subclass
 * fill the map once through holderView, and then calls createChildView on every bind with the
 * position, item and map.
 */
package cn.ixvanex.qm.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ListView的基础Adapter
 * 简化编写代码
 */
public abstract class AyaListViewBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    /**
     * Held by reference, so getCount and getItem reflect changes to this list; callers must still
     * notify the adapter after changing it.
     */
    protected List<T> mList;
    protected int mViewId;//布局id

    public AyaListViewBaseAdapter(Context context, List<T> list, int viewId) {
        super();
        this.mContext = context;
        this.mViewId = viewId;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemId(mList.get(position));
    }

    /**
     * 根据数据获取条目id
     *
     * @return 数据的id
     */
    public abstract long getItemId(T t);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> views = null;
        if (convertView == null) {
            views = new HashMap<String, Object>();
            convertView = LayoutInflater.from(mContext).inflate(mViewId, null);
            holderView(convertView, views);
            convertView.setTag(views);
        } else {
            // Recycled rows reuse the map created when they were first inflated, so holderView
            // runs once per row view.
            views = (Map<String, Object>) convertView.getTag();
        }


        createChildView(position, mList.get(position), convertView, mContext, views);
        return convertView;
    }

    /**
     * 获取布局中的Views
     */
    public abstract void holderView(View convertView, Map<String, Object> views);

    /**
     * 给views赋值
     */
    public abstract void createChildView(int position, T data, View convertView, Context mContext, Map<String, Object> views);
}
