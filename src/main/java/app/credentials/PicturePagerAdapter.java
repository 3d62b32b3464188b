/*
 * Supplies one full-size image page per WelcomePage to a ViewPager, using each page's image
 * resource id. Each instantiateItem call inflates a fresh layout, stretches its ImageView to fill
 * the parent, adds the layout to the container and returns it as the page key. isViewFromObject
 * compares key and view by equality, and destroyItem removes that same view. The page count is
 * read live from the list on every getCount call.
 */
package app.credentials;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

public class PicturePagerAdapter extends PagerAdapter {
        public LayoutInflater inflater = null;
        public List<WelcomePage> items;

        public PicturePagerAdapter(Context context, List<WelcomePage> items) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        //create the view for page position
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null root means the inflated root gets no layout params from its XML; the
            // ViewPager's defaults apply once it is added.
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.welcome_launch_picture_pager_layout, null);

            ImageView img = (ImageView) view.findViewById(R.id.img);

            // The image's XML size is overridden to MATCH_PARENT in both directions, whatever the
            // layout file declares, so every picture page fills its page.
            ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            img.setLayoutParams(layoutParams);
            // The position indexes the same list the banner pager uses in WelcomeFragment, so
            // picture and text for one index belong together.
            img.setImageResource(items.get(position).getImageResId());

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object obj) {
            return arg0.equals(obj);
        }
    }
