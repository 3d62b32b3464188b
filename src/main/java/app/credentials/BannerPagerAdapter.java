/*
 * Supplies one text banner page per WelcomePage to a ViewPager, showing each page's content
 * string. instantiateItem inflates a new layout for the position, adds it to the container and
 * returns that view as the page key. isViewFromObject matches the key to the view by equality, and
 * destroyItem removes the same view. A textColor of 0 leaves the layout's own text color.
 */
package app.credentials;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {
    public LayoutInflater inflater = null;
    public List<WelcomePage> items;
    public int textColor;

    public BannerPagerAdapter(Context context, List<WelcomePage> items, int textColor){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.textColor = textColor;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    //create the view for page position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with a null root, so the layout's root attributes give no layout params here;
        // container.addView supplies the pager's own defaults.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.welcome_launch_banner_layout, null);
        TextView text = (TextView) view.findViewById(R.id.banner_text);
        text.setText(items.get(position).getContent());

        // Zero means no color was given, so a fully transparent color (0x00000000) cannot be
        // applied through this adapter.
        if(textColor != 0)
            text.setTextColor(textColor);

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object obj) {
        return arg0.equals(obj);
    }
}
