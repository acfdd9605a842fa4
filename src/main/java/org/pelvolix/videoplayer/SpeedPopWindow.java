/*
 * Builds a popup that lists option strings as TextViews whose ids are their indexes, and
 * highlights the selected one. It measures the content up front so showTop can place the popup
 * above its anchor. A tap reports the index to the listener and dismisses the popup.
 */
package org.pelvolix.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class SpeedPopWindow extends PopupWindow implements View.OnClickListener {
    private OnItemListener itemListener;

    int measuredHeight;
    public SpeedPopWindow(Context context, List<String> datas, int selected) {
        super();

        FrameLayout parent = new FrameLayout(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_definition, parent, false);
        // 12 dp in pixels, so at density 3 each option gets 36 px of side padding and 18 px above
        // and below.
        int size = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < datas.size(); i++) {
            TextView text = new TextView(context);
            text.setId(i);
            text.setPadding(size, size/2, size, size/2);
            text.setText(datas.get(i));
            text.setTextSize(14);
            text.setOnClickListener(this);
            text.setTextColor(selected == i ? context.getResources().getColor(R.color.colorMain) : Color.WHITE);
            ((ViewGroup) contentView).addView(text);
        }

        // Measures within 1080 by 1920 px before showing, since the popup's height is needed
        // before it is laid out.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
         measuredHeight = contentView.getMeasuredHeight();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showTop(View parent) {
        // A popup 200 px high over a 100 px anchor gets a y offset of -300, which places it just
        // above the anchor.
        showAsDropDown(parent, 0, -measuredHeight - parent.getMeasuredHeight());
    }

    @Override
    public void onClick(View v) {
        // setOnItemListener must be called before any option is tapped.
        itemListener.OnClick(v.getId());
        dismiss();
    }


    public interface OnItemListener {
        void OnClick(int position);
    }

    public void setOnItemListener(OnItemListener itemListener) {
        this.itemListener = itemListener;
    }
}
