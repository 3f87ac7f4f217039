/*
 * Holds a message text and the User who sent it as public mutable fields, with an empty
 * constructor as well.
 */
package level.stream;

import level.stream.mainScreen.model.User;

public class CommentMessage
{
	public User sender;
	public String messageText;

	public CommentMessage()
	{
	}

	public CommentMessage(String messageText, User sender)
	{
		this.sender = sender;
		this.messageText = messageText;
	}
}
