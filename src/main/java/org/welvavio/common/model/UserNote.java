/*
 * Stores a text note that an author wrote about an account, together with its creation time.
 * toJson renders the note with the author's name, full name and email, while fromJson reads only
 * the text from client JSON and leaves account, author and time for the caller to set.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class UserNote {

    private Long pk;

    private UserAccount account;

    private UserAccount author;

    private String text;

    private Long createdAt;

    @GeneratedValue(generator = "generator")
    @Id
    @GenericGenerator(name = "generator", strategy = "increment")
    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    public UserAccount getAccount() {
        return account;
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    public UserAccount getAuthor() { return author; }

    public void setAuthor(UserAccount author) { this.author = author; }

    /**
     * The column is sized for texts up to 65535 characters.
     */
    @Column(length = 65535)
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Column(name = "created_at")
    public Long getCreatedAt() { return createdAt; }

    public void setCreatedAt(Long time) { createdAt = time; }


    public IJSONObject toJson() {
        IJSONObject object = RuntimeProperties.getJSONProvider().getJSONObject();
        object.put("id", pk);
        object.put("text", text);
        object.put("createdTime", createdAt);
        // Author details are nested only when an author is set; otherwise the author key is left
        // out.
        if (author != null) {
            IJSONObject userAuthor = RuntimeProperties.getJSONProvider().getJSONObject();
            userAuthor.put("name", author.getName());
            userAuthor.put("fullName", author.getFullName());
            userAuthor.put("email", author.getEmail());
            object.put("author", userAuthor);
        }
        return object;

    }

    public static UserNote fromJson(String json) {
        IJSONObject object = RuntimeProperties.getJSONProvider().getJSONObject(json);
        // Returns null when the provider gives no object or the JSON has no "text", so callers
        // must check for null.
        if (object == null || !object.has("text", true))
            return null;
        UserNote note = new UserNote();
        // Only the text is copied; pk, account, author and createdAt stay null.
        note.setText(object.getString("text"));

        return note;
    }
}
