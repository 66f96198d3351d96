/*
 * Combines storing injections with selecting them by URL and run type.
 */
package com.mivario.mobile.framework.js.injections

interface IInjectionTome : IInjectionKeeper, IInjectionSource
