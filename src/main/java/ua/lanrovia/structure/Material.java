package ua.lanrovia.structure;

/**
 * A teaching material: a book (a local file in url) or a link (a web address in url). There is no
 * stored type: a material whose author is exactly "" is a link, any other is a book, the same rule
 * the database filters use. Plain fields only, because a Material travels inside LessonPlan JSON.
 */
public class Material {

    public enum MaterialType {
        MATERIAL_BOOK,
        MATERIAL_LINK
    }

    private int id;
    private String author;
    private String title;
    private String url;
    private boolean isFavourite;

    /**
     * A new material that is not stored yet: id 0, not a favourite.
     */
    public Material(String author, String title, String url) {
        this.author = nonNull(author);
        this.title = nonNull(title);
        this.url = nonNull(url);
    }

    public Material(int id, String author, String title, String url, boolean isFavourite) {
        this(author, title, url);
        this.id = id;
        this.isFavourite = isFavourite;
    }

    public Material(Material material) {
        this(material.id, material.author, material.title, material.url, material.isFavourite);
    }

    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    /**
     * LINK when the author is exactly "", BOOK otherwise.
     */
    public MaterialType getType() {
        return author.isEmpty() ? MaterialType.MATERIAL_LINK : MaterialType.MATERIAL_BOOK;
    }

    public void setAuthor(String author) {
        this.author = nonNull(author);
    }

    public void setTitle(String title) {
        this.title = nonNull(title);
    }

    public void setUrl(String url) {
        this.url = nonNull(url);
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    /**
     * Callers trim and test the strings, so a null is kept as "".
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
