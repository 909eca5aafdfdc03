package callback

import app.stories.WebViewTouchListener

/** A campaign callback registered with WEPersonalization: campaign events go to the Flutter inline view. */
class CampaignCallbackHolder(val listener: WebViewTouchListener?)
