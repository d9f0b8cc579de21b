/*
 * Stand-in for the platform: the history templates an entity can be built on.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * The history templates an entity can be built on, by the template number that the entity
 * metadata names (the "linetimeseq" and "nonlinetimeseq" templates of the metadata files).
 * <ul>
 * <li>{@link #LINETIMESEQ_TPL}: versions follow each other on one time line of effective dates.</li>
 * <li>{@link #NONLINETIMESEQ_TPL}: versions without a continuous time line.</li>
 * </ul>
 */
public enum EnumEntityTpl {

    LINETIMESEQ_TPL("linetimeseq"),
    NONLINETIMESEQ_TPL("nonlinetimeseq");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    /**
     * The template number as the entity metadata names it.
     */
    public String getNumber() {
        return number;
    }
}
