package com.norvibex.lanvodex.PhoneNumber

import dagger.Module
import dagger.Provides

@Module
class PhoneContactModule(private val variant:Int) {

    @Provides
    // variant 1 selects the test implementation, any other value the production one
    fun providesPhoneContactProductionImpl(impl1:PhoneContactProductionImpl, impl2:PhoneContactTestImpl)
    :PhoneContactInterface {
        // Dagger builds both implementations to call this, though only one is returned.
        return when(this.variant){
            1 -> {
                impl2
            }
            else -> {
                impl1
            }
        }
    }
}
