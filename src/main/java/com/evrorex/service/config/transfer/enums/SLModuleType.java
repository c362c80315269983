package com.evrorex.service.config.transfer.enums;

/***
 * The types of modules in an application.
 */
public enum SLModuleType
{
	/** The unknown module. */
	unknown,	
	/** The shell module. */
	shell,
	/** The consent settings module. */
	consentsettings,
	/** The powered by module. */
	poweredby,
	/** The more module. */
	more,
	/** The RSS feed module. */
	genericfeed,	
	/** The blog module. */
	blog,	
	/** The news list module. */
	news,	
	/** The youtube module. */
	youtube,	
	/** The twitter module. */
	twitter,	
	/** The WebPage module. */	
	webpage,
	/**
	 * Declaration order sets ordinal(), so inserting a constant shifts the ordinal of every
	 * constant after it.
	 */
	cameraviewer,
   	/** The images module. */
	images,		
	/** The iTunes list module. */
	itunes,
    /** The Generic Swiping. */
	genericswiping,
	/**  The Generic Viewer. */
	singleview,
	fbimages,
    smuckerinvite,

	lolbuilder,
	custommap,

	/** The Bookmarks module. */	
	bookmarks,
	/** The Notes module. */
	notes,
	/**
	 * Constants without a doc comment are used by name as they stand.
	 */
	feedsearch,
	pdfviewer,
	ps2map,
	feedslider,
	/** The GenericForm module. */
	formviewer,
	/** The Tiled Image module. */
	tiledimage,
	/** The Earth Map module. */
	earthmap,
	/** The Generic Action module. */	
	genericaction;
}
