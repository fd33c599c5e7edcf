/*
 * Shows one status screen (illustration, title, description and a single action button) for the
 * connection step held in a BralaraViewModel shared with the host activity. An observer redraws
 * the screen whenever viewModel.step changes. A click listener reads the same step at click time
 * to choose the button's action: retry the backend check, open the login URL, open the battery
 * optimization setting, request SMS permission, or call wipe. Because both read one step value,
 * the button label shown and the action taken on click stay matched. The binding must be inflated
 * before either is set up.
 */
package net.bralara.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import net.bralara.app.data.APP_STATE.*
import net.bralara.app.data.BralaraViewModel
import net.bralara.app.databinding.FragmentConnectionViewBinding

class ConnectionStateFragment : Fragment() {

  /**
   * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var binding: FragmentConnectionViewBinding
  /**
   * Scoped to the host activity, so step changes made by the activity or other fragments reach
   * this screen.
   */
  val viewModel: BralaraViewModel by activityViewModels()

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentConnectionViewBinding.inflate(inflater)

    // Both setup calls use binding, so they must run after inflation; the observer is tied to the
    // view lifecycle and stops when this view is destroyed.
    setupCurrentStepWatcher()
    setupClickListener()

    return binding.root
  }

  fun setupClickListener() {
    binding.stateAction.setOnClickListener {
      // Chosen from the step current at click time; null, CHECKING and any other value fall to the
      // else branch and do nothing.
      when (this.viewModel.step.value) {
        OFFLINE -> {
          viewModel.checkThatBackendCanBeReached()
        }

        CONNECT_TO_BACKEND -> {
          // Hands the login URL to whichever app handles ACTION_VIEW, usually a browser.
          val uri = Uri.parse(viewModel.getLoginUrl())
          startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        ASK_BATTERY_PERMISSION -> {
          val intent = Intent()
          intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
          // The package: URI names this app as the one the system settings screen should exempt.
          intent.setData(Uri.parse("package:" + activity?.packageName))
          startActivity(intent);
        }

        ASK_PERMISSION_TO_SEND_SMS -> {
          // The result goes to the host activity's permission callback, not to this fragment.
          ActivityCompat.requestPermissions(activity as Activity, arrayOf(Manifest.permission.SEND_SMS), bralaraConfig.SMS_PERMISSION_REQUEST_CODE)
        }

        READY -> {
          viewModel.wipe()
        }

        else -> {}
      }

    }
  }

  private fun setupCurrentStepWatcher() {
    Log.d(TAG, "setupCurrentStepWatcher");

    // Runs for the current value once the view starts and again on each change; every non-null
    // branch sets image, title, description and button visibility, so no field keeps what an
    // earlier step showed.
    viewModel.step.observe(viewLifecycleOwner) { state ->
      when (state) {

        OFFLINE -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_nope);
          binding.stateName.text = getString(R.string.connextion_state_offline_title)
          binding.stateDescription.text = getString(R.string.connextion_state_offline_description)
          binding.stateAction.visibility = VISIBLE
          binding.stateAction.text = getString(R.string.connextion_state_offline_action)
        }

        CONNECT_TO_BACKEND -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_other);
          binding.stateName.text = getString(R.string.connextion_state_ready_to_connect_title)
          binding.stateDescription.text = getString(R.string.connextion_state_ready_to_connect_description)
          binding.stateAction.visibility = VISIBLE
          binding.stateAction.text = getString(R.string.connextion_state_ready_to_connect_action)
        }

        ASK_BATTERY_PERMISSION -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_other);
          binding.stateName.text = getString(R.string.connextion_state_need_battery_title)
          binding.stateDescription.text = getString(R.string.connextion_state_need_battery_description)
          binding.stateAction.text = getString(R.string.connextion_state_need_battery_action)
          binding.stateAction.visibility = VISIBLE
        }

        ASK_PERMISSION_TO_SEND_SMS -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_other);
          binding.stateName.text = getString(R.string.connextion_state_need_permission_title)
          binding.stateDescription.text = getString(R.string.connextion_state_need_permission_description)
          binding.stateAction.text = getString(R.string.connextion_state_need_permission_action)
          binding.stateAction.visibility = VISIBLE
        }

        READY -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_worked);
          binding.stateName.text = getString(R.string.connextion_state_connected_title)
          // The description string takes the seller name as a format argument.
          binding.stateDescription.text = getString(R.string.connextion_state_connected_description, viewModel.sellerName)
          binding.stateAction.visibility = VISIBLE
          binding.stateAction.text = getString(R.string.connextion_state_connected_action)
        }

        CHECKING -> {
          binding.stateIllustration.setImageResource(R.drawable.ic_state_other);
          binding.stateName.text = getString(R.string.connextion_state_checking_title)
          binding.stateDescription.text = getString(R.string.connextion_state_checking_description)
          // The only step with no button, so nothing can be clicked while the check runs.
          binding.stateAction.visibility = GONE
        }
        null -> {}
        else -> {}
      }
      
    }


  }

  companion object {
    /**
     * Inside this class the name TAG resolves to this constant rather than the package-level TAG
     * in CreateNotification.kt.
     */
    const val TAG = "ConnectionStateFragment"
  }

}
