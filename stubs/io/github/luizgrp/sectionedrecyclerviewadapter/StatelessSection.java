// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
// (SectionedRecyclerViewAdapter 2.0.0, not served).
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
