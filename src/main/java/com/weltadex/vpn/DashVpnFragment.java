package com.weltadex.vpn;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.web.MultiBrowserActivity;

/**
 * VPN screen: the state label and one button that connects or disconnects. The VPN consent
 * result comes back to the activity as VPN_PREPARED, which starts the VPN.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DashVpnFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "DashVpnFragment";

    private TextView vpnLabel;
    private Button vpnConnectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vpn_fragment_layout, container, false);

        vpnLabel = (TextView) view.findViewById(R.id.vpn_label);
        vpnConnectButton = (Button) view.findViewById(R.id.vpn_connect_button);
        vpnConnectButton.setOnClickListener(this);

        setVPNStateLabels();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that setVPNStateLabels becomes a no-op once the view is gone, and so the
        // fragment does not hold views that have been destroyed.
        vpnLabel = null;
        vpnConnectButton = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vpn_connect_button) {
            // The state is read at click time. Connecting, Retrying and Connected all lead to a
            // disconnect below.
            int state = DashVpnService.getState();
            Log.d(TAG, "vpn_connect_button state " + state);
            // Disconnected or failed connects; connecting, retrying or connected disconnects.
            if (state == ActVpnService.Disconnected || state == ActVpnService.Failed) {
                Intent intent = DashVpnService.startVPN();
                // An intent means the user has not agreed to the VPN yet: the activity gets the
                // answer under VPN_PREPARED and starts the VPN on RESULT_OK.
                if (intent != null && getActivity() != null) {
                    getActivity().startActivityForResult(intent, MultiBrowserActivity.VPN_PREPARED);
                }
            } else {
                DashVpnService.stopVPN();
            }
            // Shows the state right after the start or stop call. A later change in state needs
            // another call to update the labels.
            setVPNStateLabels();
        }
    }

    /**
     * Shows the VPN state; does nothing while the fragment has no view.
     */
    public void setVPNStateLabels() {
        // getString needs the fragment to be attached, and the views exist only between
        // onCreateView and onDestroyView.
        if (vpnLabel == null || vpnConnectButton == null || !isAdded()) {
            return;
        }
        switch (DashVpnService.getState()) {
            case ActVpnService.Connecting:
                vpnLabel.setText(getString(R.string.vpn_connecting_state_string));
                vpnConnectButton.setText(getString(R.string.vpn_connecting_button_label));
                break;
            case ActVpnService.Retrying:
                vpnLabel.setText(getString(R.string.vpn_retrying_state_string));
                vpnConnectButton.setText(getString(R.string.vpn_retrying_button_label));
                break;
            case ActVpnService.Connected:
                vpnLabel.setText(getString(R.string.vpn_connected_state_string));
                vpnConnectButton.setText(getString(R.string.vpn_disconnect_button_label));
                break;
            case ActVpnService.Failed:
                vpnLabel.setText(getString(R.string.failed));
                vpnConnectButton.setText(getString(R.string.vpn_connect_button_label));
                break;
            // Covers Disconnected and any state value not listed above.
            default:
                vpnLabel.setText(getString(R.string.vpn_disconnected_state_string));
                vpnConnectButton.setText(getString(R.string.vpn_connect_button_label));
                break;
        }
    }
}
