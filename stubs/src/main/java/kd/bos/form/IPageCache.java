// Stand-in for the platform interface of this name: a form's string cache, kept between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();
}
