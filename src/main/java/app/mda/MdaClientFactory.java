package app.mda;

import android.content.Context;

import utils.ImaUtils;
import types.MdaErrorCode;

import java.security.InvalidParameterException;

/**
 * Factory that returns instances of {@link MdaClient}.
 */
public final class MdaClientFactory {

    /**
     * Instantiates {@link MdaClient}.
     *
     * @param context application context
     * @return IMA client instance
     */
    public static MdaClient create(Context context) {
        if (context == null) {
            throw new InvalidParameterException("context parameter is null");
        }
        // Without the provider installed, a client is returned whose connect reports
        // noServiceProviderInstalled and whose session calls fail.
        if (!ImaUtils.isMdaInstalled(context)) {
            return new StubMdaClient(MdaErrorCode.noServiceProviderInstalled);
        } else {
            return new MdaClientImpl(context);
        }
    }

}
