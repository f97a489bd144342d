/*
 * Builds a small LinearLayout from a JSON options object: an optional image from the icon entry,
 * followed by an optional text label. The children are stacked vertically unless the orientation
 * is "horizontal". setView rebuilds the children from scratch each time. It uses BaiduMapConverter
 * for bitmap loading, color parsing and dp-to-pixel conversion.
 */
package com.velrotor.map.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.map.baidu.BaiduMapConverter;

/**
 * 自定义覆盖物视图：由 JSON 选项生成，渲染为点标记的图标。
 * {orientation: "vertical" | "horizontal", icon: {path, width, height},
 *  text: {text, fontSize, color, backgroundColor, padding}}
 */
public class VelrotorCustomView extends LinearLayout {

    public VelrotorCustomView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setView(JSONObject options) {
        // Clearing first makes repeated calls replace the content. Null options leave the view
        // empty.
        removeAllViews();
        if (options == null) {
            return;
        }
        // Any value other than exactly "horizontal", including a missing key, gives vertical.
        setOrientation("horizontal".equals(options.getString("orientation")) ? HORIZONTAL : VERTICAL);

        Bitmap bitmap = BaiduMapConverter.convertToBitmap(options.getJSONObject("icon"));
        if (bitmap != null) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(bitmap);
            // The image is laid out at the bitmap's own pixel size.
            addView(imageView, new LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        }

        JSONObject text = options.getJSONObject("text");
        if (text != null) {
            TextView textView = new TextView(getContext());
            textView.setText(text.getString("text"));
            // The font size is in dp and defaults to 14 when the key is missing. The color
            // fallbacks are black text on a transparent background.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text.containsKey("fontSize") ? text.getFloatValue("fontSize") : 14);
            textView.setTextColor(BaiduMapConverter.parseColor(text.getString("color"), Color.BLACK));
            textView.setBackgroundColor(BaiduMapConverter.parseColor(text.getString("backgroundColor"), Color.TRANSPARENT));
            // Padding defaults to 4, goes through dp2px, and is applied equally to all four sides.
            int padding = BaiduMapConverter.dp2px(text.containsKey("padding") ? text.getFloatValue("padding") : 4);
            textView.setPadding(padding, padding, padding, padding);
            addView(textView);
        }
    }
}
