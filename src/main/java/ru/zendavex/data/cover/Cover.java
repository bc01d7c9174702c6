package ru.zendavex.data.cover;

/**
 * A cover background of the constant dictionary (covers.sets[].background[]).
 */
public class Cover {
    private final int coverId;
    private final int coverSetId;

    public Cover(int coverId, int coverSetId) {
        this.coverId = coverId;
        this.coverSetId = coverSetId;
    }

    /**
     * CoverSet.img_cover_url_base + "<set id>/<cover id>.jpg".
     */
    public String getCoverImageURL() {
        return CoverSet.img_cover_url_base + coverSetId + "/" + coverId + ".jpg";
    }
}
