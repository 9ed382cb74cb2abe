package org.obvario.pubs.acs.mobile.tracking;

/**
 * Each constant carries the short string used for tracking, which toString returns.
 */
public enum Category {
        SAVED_ARTICLE ("SavedArticle"),
        ARTICLE ("Article"),
        TOC ("TOC"),
        JOURNALS ("Journals"),
        MY_ASAP ("MyASAP"),
        CEN ("CEN");

        private final String category;

        private Category(String category) {
            this.category = category;
        }

        public String toString() {
            return category;
        }
}
