package unnamed;

import com.softproduct.mylbw.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed as last built by the NewsFeedController.
 */
public class NewsFeedCache implements NewsFeedManager.NewsFeed {

    private volatile List<News> news = new ArrayList<>();

    public void update(List<News> items) {
        news = new ArrayList<>(items);
    }

    @Override
    public List<News> getNews() {
        return new ArrayList<>(news);
    }
}
