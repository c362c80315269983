/*
 * Picks a module's feed format, letting a non-blank "feedFormat" string in its generic dictionary
 * override the module's own value when that string names an enum constant.
 */
package com.evrorex.ui.helpers;

import com.evrorex.service.config.transfer.enums.SLFeedFormat;

public class FeedUtilHelper {

    private static final String FEED_FORMAT = "feedFormat";

    public static SLFeedFormat getFeedFormat(com.evrorex.service.config.transfer.Module module){
        SLFeedFormat feedFormat = module.getFeedFormat();
        if(module.getGenericDictionary().containsKey(FEED_FORMAT) &&
                module.getGenericDictionary().get(FEED_FORMAT) != null &&
                ((String)module.getGenericDictionary().get(FEED_FORMAT)).trim().length() > 0){

            try{
                // Tries the value upper-cased, then lower-cased, and keeps the module's format if
                // neither matches. The blank check trims but the lookup does not, so " rss " keeps
                // the default.
                feedFormat = SLFeedFormat.valueOf(((String)module.getGenericDictionary().get(FEED_FORMAT)).toUpperCase());
            }
            catch(IllegalArgumentException n){
                try{
                    feedFormat = SLFeedFormat.valueOf(((String)module.getGenericDictionary().get(FEED_FORMAT)).toLowerCase());
                }
                catch(IllegalArgumentException nn){}
            }
        }
        return feedFormat;
    }
}
