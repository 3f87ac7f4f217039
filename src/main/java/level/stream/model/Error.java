/*
 * Plain holder for an error's message, numeric code and status flag.
 */
package level.stream.model;

public class Error {
    public String message;
    public long code;
    public boolean status;
}
