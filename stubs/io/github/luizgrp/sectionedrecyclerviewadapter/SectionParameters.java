// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
// (SectionedRecyclerViewAdapter 2.0.0, not served): the layouts of a section.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    final Integer itemResourceId;
    final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Integer itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
