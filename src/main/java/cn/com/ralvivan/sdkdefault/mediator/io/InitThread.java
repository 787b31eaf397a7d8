package cn.com.ralvivan.sdkdefault.mediator.io;

import cn.com.ralvivan.sdkdefault.device.common.CardChannel;

/**
 * Opens the channel to the decode server for a BluetoothWorker and hands its frames to the
 * worker's listener. Without a server the worker's wait ends with state 2.
 */
class InitThread extends Thread {
    private final BluetoothWorker worker;

    InitThread(BluetoothWorker worker) {
        super("InitThread");
        this.worker = worker;
    }

    @Override
    public void run() {
        // the worker's own handler must be in place before the first frame arrives
        while (worker.workHandler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        CardChannel channel = new CardChannel(CardChannel.serverHost, CardChannel.serverPort, worker.listener);
        worker.channel = channel;
        if (!channel.connect()) {
            worker.closeChannel();
            worker.state = 2;
        }
    }
}
