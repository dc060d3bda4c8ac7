/*
 * Sets up recent-query suggestions in the constructor, choosing between two authority strings
 * based on FeatureFlags.isDebug.
 */
package com.zennolin.ProfileScheduler;

import android.content.SearchRecentSuggestionsProvider;

// Provides recent-query search suggestions; the authority depends on the app edition.
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
   static final String TAG = SearchSuggestionsProvider.class.getSimpleName();
   
   public SearchSuggestionsProvider() {
      // The authority passed to setupSuggestions must match this provider's declared authority.
      // DATABASE_MODE_QUERIES stores only the query text, with no second line.
      if (!FeatureFlags.isDebug) {
         setupSuggestions("com.zennolin.ProfileScheduler.SearchSuggestionsProvider", 
               SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
      } else {
         setupSuggestions("com.zennolin.ProfileSchedulerPlus.SearchSuggestionsProvider",
               SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
      }
   }
}
