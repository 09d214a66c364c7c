package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.SagerNet

/** The application object. */
val app: SagerNet get() = SagerNet.application
