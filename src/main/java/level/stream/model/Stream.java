/*
 * Stream record with boxed fields, so any value never set stays null. It adds lat/lon coordinates
 * and a Date end time, and reuses the main-screen User model.
 */
package level.stream.model;

import java.util.Date;

import level.stream.mainScreen.model.User;

public class Stream {
    public User user;
    public Long id;
    public String streamHash;
    public Date ended;
    public String title;
    public Long likes;
    public Long tviewers;
    public Long rviewers;
    public Long rlikes;
    public String city;
    public Double lon;
    public Double lat;
    public Long viewers;
}
