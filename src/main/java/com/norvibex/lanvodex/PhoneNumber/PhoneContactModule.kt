package com.norvibex.lanvodex.PhoneNumber

import dagger.Module
import dagger.Provides

@Module
class PhoneContactModule(private val variant:Int) {

    @Provides
    // variant 1 selects the test implementation, any other value the production one
    fun providesPhoneContactProductionImpl(productionImpl:PhoneContactProductionImpl, testImpl:PhoneContactTestImpl)
    :PhoneContactInterface {
        // Dagger builds both implementations to call this, though only one is returned.
        return when(this.variant){
            1 -> {
                testImpl
            }
            else -> {
                productionImpl
            }
        }
    }
}
