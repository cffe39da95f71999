package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgPlacements;

public class bfgRaveInternal
{
    /**
     * Our unique tag to use in logging
     */
    private static final String TAG = bfgRaveInternal.class.getSimpleName();

    /**
     * The shared instance
     */
    private static bfgRaveInternal sSharedInstance = new bfgRaveInternal();

    /**
     * The default Rave ID to use when the current Rave ID is not available
     */
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";

    /**
     * The event name for Rave ID changing.
     */
    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";

    /**
     * This holds the first Rave ID seen before Rave was initialized, or a value set explicitly.
     */
    private String mVolatileRaveId = null;

    private boolean mIsShowingRaveModal = false;

    /**
     * Constructor is private for singleton pattern
     */
    private bfgRaveInternal()
    {

    }

    /**
     * Get the shared instance
     *
     * @return shared instance
     */
    @NonNull
    public static synchronized bfgRaveInternal sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * Returns the current cached Rave ID, which may be null. If Rave has not been
     * initialized and no volatile Rave ID is set yet, the returned value is also
     * kept as the volatile Rave ID.
     *
     * @return String representing the Rave ID
     */
    public String raveId()
    {
        String id = CachedRaveIds.getInstance().getCurrentRaveId();
        // Before initialization, only the first non-null read sticks. A null id leaves the
        // volatile ID null, so a later call can still fill it.
        if ( !MidaLor.isInitialized() )
        {
            if ( mVolatileRaveId == null)
            {
                mVolatileRaveId = id;
            }
        }
        return id;
    }

    /**
     * @return a non null Rave ID.  It will be the cached Rave ID, or the Volatile ID if the
     * cached Rave ID is not available, or a default Rave ID if neither are available.
     */
    public String nonNullRaveId()
    {
        // Calling raveId may also set the volatile ID as a side effect.
        String id = raveId();
        if ( id == null)
        {
            id = mVolatileRaveId;
        }
        // For example, with no cached ID and no volatile ID, DEFAULT_RAVE_ID is returned.
        if ( id == null)
        {
            id = DEFAULT_RAVE_ID;
        }
        return id;
    }

    /**
     * Return the third party ID of the current Rave User, or null if not available.
     * @return The third party ID of the current Rave User, or null if not available.
     */
    public String hmid()
    {
        String hmid = null;
        // Both Rave initialization and a current user are required. Otherwise the result is null.
        if ( bfgRave.sharedInstance().isRaveInitialized() )
        {
            if ( MidaLor.getCurrentUser() != null )
            {
                hmid = MidaLor.getCurrentUser().getThirdPartyId();
            }
        }
        return hmid;
    }

    /**
     * Set the volatile Rave ID, used by nonNullRaveId when no cached Rave ID is available.
     *
     * @param volatileRaveId the Rave ID to keep as the volatile Rave ID
     */
    public void setVolatileRaveId(String volatileRaveId)
    {
        mVolatileRaveId = volatileRaveId;
    }

    /**
     * @return The Volatile Rave ID
     */
    public String getVolatileRaveId()
    {
        return mVolatileRaveId;
    }

    /**
     * Clear any volatile ID that was previously set.
     */
    public void clearVolatileId()
    {
        mVolatileRaveId = null;
    }

    /**
     * @return true if we believe we are either
     * 1) Showing the Rave Modal
     * 2) Will be shown in the next moment
     * 3) Has just returned from it, including any handling of such.
     */
    public boolean showingRaveModal()
    {
        return mIsShowingRaveModal;
    }

    /**
     * Report if the Rave Modal will be shown or not. Placements are suppressed while it is shown.
     *
     * @param isShowingRaveModal true if Rave Modal will be show.  false, if it will not.
     */
    public void setShowingRaveModal(boolean isShowingRaveModal)
    {
        mIsShowingRaveModal = isShowingRaveModal;
        // Placement suppression follows the modal flag, so placements are not shown over the Rave
        // modal.
        bfgPlacements.sharedInstance().setSuppressPlacement(isShowingRaveModal);
    }
}
