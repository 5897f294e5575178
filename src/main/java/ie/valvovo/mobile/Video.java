package ie.valvovo.mobile;

import java.net.URI;

/**
 * One channel of the channel or favourites list: its code, name, icon and what is on now.
 */
public class Video {
    public String code;
    public String name;
    public URI icon;
    public String nowInfo;

    public Video(String code, String name, URI icon, String nowInfo) {
        this.code = code;
        this.name = name;
        this.icon = icon;
        this.nowInfo = nowInfo;
    }
}
