/*
 * Static dispatcher that builds a detail fragment for feed-style modules through
 * GenericFeedDetailBuilder and ignores every other module type.
 */
package com.evrorex.ui.builders;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFragment;

class DetailFragmentBuilder {
    private DetailFragmentBuilder(){

    }

	public static void build(BaseActivity baseActivity, Module detailModule, GenericNavigationFragment navFragment){
        SLModuleType type = ConvertHelper.getModuleType(detailModule);
		// The five feed-like types share one builder; any other type falls to the default case and
		// nothing is built.
		switch(type){
			case genericfeed:
			case youtube:
			case twitter:
			case blog:
            case news:
				GenericFeedDetailBuilder.getInstance().buildDetailFragment(baseActivity, detailModule, navFragment);
				break;
			default:
				break;
		}
	}
}
