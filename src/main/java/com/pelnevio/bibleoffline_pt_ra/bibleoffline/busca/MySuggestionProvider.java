/*
 * Supplies recent search queries as suggestions, storing only the query line under this fully
 * qualified authority string.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    public MySuggestionProvider() {
        setupSuggestions("com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.MySuggestionProvider", DATABASE_MODE_QUERIES);
    }

}
