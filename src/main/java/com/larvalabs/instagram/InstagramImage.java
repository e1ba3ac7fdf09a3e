/*
 * Plain mutable record for one Instagram image with public fields. Only full_name and caption
 * start as empty strings; every other object field, including both lists, stays null until
 * assigned.
 */
package com.larvalabs.instagram;

import java.util.ArrayList;

public class InstagramImage {
    public String id;
    public String username;
    public String full_name = "";
    public String caption = "";
    public String thumbnail;
    public String low_resolution;
    public String standard_resolution;
    public String taken_at;
    public Long taken_time;
    public int comment_count;
    public int liker_count;
    public String user_id;
    public boolean user_has_liked;
    public String permalink;
    public ArrayList<Comment> comment_list;
    public ArrayList<String> liker_list;

}
