/*
 * Runs one FeliCa FSC session and reduces its outcome to a single success or failure callback.
 * start records the expected IC info, opens the Felica handle and starts the FSC with this object
 * as its event listener. The FSC then calls finished or errorOccurred, and each of these closes
 * the Felica handle before reportResult compares the card's current IC info with the recorded
 * value. expectedIcInfo is set only by start, so start must run before those events.
 */
package app.felica;

import com.felicanetworks.mfc.DeviceList;
import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.FSCEventListener;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Arrays;

import waon.app.App;

public class FelicaSessionListener implements FSCEventListener {

  private SessionCallback callback = null;
  private byte[] expectedIcInfo = null;

  public FelicaSessionListener(SessionCallback callback) {
    this.callback = callback;
  }

  /**
   * Joins the card's service blocks into one array, or returns null if the read returns null;
   * Arrays.equals treats that null as equal only to a null expectedIcInfo.
   */
  private byte[] readIcInfo() {
    byte[][] serviceBlocks = FelicaCard.readServiceBlocks();
    return serviceBlocks != null ? InputValidator.concatAll(serviceBlocks) : null;
  }

  /**
   * completed separates the finished path from the errorOccurred path. For example, finished with
   * detailCode 1135 gives 9016, while errorOccurred gives 9010 for detailCode 3 and 9013 for any
   * other value.
   */
  int mapErrorCode(int detailCode, boolean completed) {
    if (completed) {
      switch (detailCode) {
        case 0:
          return 9001;
        case 1135:
          return 9016;
        case 9101:
          return 9003;
        case 9201:
          return 9004;
        case 9301:
          return 9005;
        default:
          return 9006;
      }
    } else {
      if (detailCode != 3) {
        return 9013;
      }
      return 9010;
    }
  }

  void reportResult(int detailCode, boolean completed, String message) {
    // Matching IC info means success; any difference goes through the key-version check to choose
    // an error code.
    if (!Arrays.equals(expectedIcInfo, readIcInfo())) {
      final int keyStatus = FelicaCard.checkKeyVersion();
      int errorCode;
      switch (keyStatus) {
        case 8001:
          errorCode = 9015;
          break;
        case 8002:
          // Under key status 8002 with no expected value, a changed card read is still reported as
          // success.
          if (expectedIcInfo == null) {
            callback.onSuccess(null, detailCode);
            return;
          } else {
            errorCode = mapErrorCode(detailCode, completed);
          }
          break;
        default:
          errorCode = mapErrorCode(detailCode, completed);
      }
      callback.onFailure(null, detailCode, message, errorCode);
    } else {
      FelicaCard.readCardInfoSync(false);
      callback.onSuccess(null, detailCode);
    }
  }

  public void start(String ipInfo, byte[] expectedIcInfo) {
    this.expectedIcInfo = expectedIcInfo;

    try {
      Felica felica = App.getFelica();
      FSC fsc = App.getFscService();
      felica.open();

      fsc.setFelica(felica);
      fsc.setFSCEventListener(this);
      fsc.setDeviceList(new DeviceList());
      fsc.start(ipInfo);
    } catch (Exception ex) {
      // A FelicaException of type 8 maps to 9007 and any other exception to 9006, reported with a
      // fixed detail code and an empty message.
      final int errorCode = (ex instanceof FelicaException && ((FelicaException) ex).getType() == 8)
          ? 9007 : 9006;
      callback.onFailure(null, 35981373, "", errorCode);
    }
  }

  @Override
  public void errorOccurred(int detailCode, String message) {
    try {
      // If the close fails, the callback gets 9008 and the IC info comparison is skipped.
      App.getFelica().close();
    } catch (Exception ex) {
      callback.onFailure(null, detailCode, message, 9008);
      return;
    }

    reportResult(detailCode, false, message);
  }

  @Override
  public void finished(int detailCode) {
    try {
      App.getFelica().close();
    } catch (Exception ex) {
      callback.onFailure(null, detailCode, "", 9008);
      return;
    }

    reportResult(detailCode, true, "");
  }

  @Override
  public byte[] operationRequested(int detailCode, String ipInfo, byte[] inputData) {
    return null;
  }
}
