/*
 * A mutable holder for one walkthrough page, filled through its setters before the pager adapter
 * reads it; imageId is a drawable resource id and stays 0 until it is set.
 */
package onboarding;

// One walkthrough page: an image, a title and a subtitle
public class OnboardingItem {
    private int imageId;
    private String title;
    private String subtitle;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
