package co.midalor.bigfishscenepack;

/**
 * Details of a sign-up that a scene hands back on completion
 */
public class BigFishSignUpData
{
    /**
     * True if the user's birth year passed the COPPA age check
     */
    public boolean passedCoppaCheck;
}
