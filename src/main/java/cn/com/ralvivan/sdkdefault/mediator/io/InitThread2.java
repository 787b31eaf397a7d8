package cn.com.ralvivan.sdkdefault.mediator.io;

import cn.com.ralvivan.sdkdefault.device.common.CardChannel;

/**
 * InitThread for the USB-OTG reader: opens the channel to the decode server with the handler's
 * listener. Without a server the wait ends with state 2.
 */
class InitThread2 extends Thread {
    private final NfcDeviceHandler handler;

    InitThread2(NfcDeviceHandler handler) {
        super("InitThread2");
        this.handler = handler;
    }

    @Override
    public void run() {
        while (handler.workHandler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        CardChannel channel = new CardChannel(CardChannel.serverHost, CardChannel.serverPort, handler.listener);
        handler.channel = channel;
        if (!channel.connect()) {
            handler.closeChannel();
            handler.resultState = 2;
        }
    }
}
