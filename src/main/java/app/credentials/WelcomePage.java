package app.credentials;

/**
 * One page of the welcome pagers and the product tour: heading, content text, picture, and an
 * optional own layout (0 = the default tour page) and background colour (0 = the layout's).
 */
public class WelcomePage {
    private final String heading;
    private final String content;
    private final int imageResId;
    private final int layoutId;
    private final int backgroundColor;

    public WelcomePage(String heading, String content, int imageResId, int layoutId, int backgroundColor) {
        this.heading = heading;
        this.content = content;
        this.imageResId = imageResId;
        this.layoutId = layoutId;
        this.backgroundColor = backgroundColor;
    }

    public String getHeading() { return heading; }

    public String getContent() { return content; }

    public int getImageResId() { return imageResId; }

    public int getLayoutId() { return layoutId; }

    public int getBackgroundColor() { return backgroundColor; }
}
