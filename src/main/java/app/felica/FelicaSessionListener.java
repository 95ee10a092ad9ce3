package app.felica;

import com.felicanetworks.mfc.DeviceList;
import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.FSCEventListener;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Arrays;

import waon.app.App;

public class FelicaSessionListener implements FSCEventListener {

  private Callback2 callback = null;
  private byte[] sessionKey = null;

  public FelicaSessionListener(Callback2 inputParam) {
    callback = inputParam;
  }

  private byte[] combineKeys() {
    byte[][] keyData = FelicaCard.readServiceBlocks();
    return keyData != null ? InputValidator.concatAll(keyData) : null;
  }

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
    if (!Arrays.equals(sessionKey, combineKeys())) {
      final int keyStatus = FelicaCard.checkKeyVersion();
      int detailCode2;
      switch (keyStatus) {
        case 8001:
          detailCode2 = 9015;
          break;
        case 8002:
          if (sessionKey == null) {
            callback.onProgress(null, detailCode);
            return;
          } else {
            detailCode2 = mapErrorCode(detailCode, completed);
          }
          break;
        default:
          detailCode2 = mapErrorCode(detailCode, completed);
      }
      callback.onDetail(null, detailCode, message, detailCode2);
    } else {
      FelicaCard.readCardInfoSync(false);
      callback.onProgress(null, detailCode);
    }
  }

  public void start(String ipInfo, byte[] sessionKeyInneed) {
    sessionKey = sessionKeyInneed;

    try {
      Felica felica = App.getFelica();
      FSC fsc = App.getFscService();
      felica.open();

      fsc.setFelica(felica);
      fsc.setFSCEventListener(this);
      fsc.setDeviceList(new DeviceList());
      fsc.start(ipInfo);
    } catch (Exception ex) {
      final int errorType = (ex instanceof FelicaException && ((FelicaException) ex).getType() == 8)
          ? 9007 : 9006;
      callback.onDetail(null, 35981373, "", errorType);
    }
  }

  @Override
  public void errorOccurred(int detailCode, String message) {
    try {
      App.getFelica().close();
    } catch (Exception ex) {
      callback.onDetail(null, detailCode, message, 9008);
      return;
    }

    reportResult(detailCode, false, message);
  }

  @Override
  public void finished(int detailCode) {
    try {
      App.getFelica().close();
    } catch (Exception ex) {
      callback.onDetail(null, detailCode, "", 9008);
      return;
    }

    reportResult(detailCode, true, "");
  }

  @Override
  public byte[] operationRequested(int detailCode, String ipInfo, byte[] inputData) {
    return null;
  }
}
