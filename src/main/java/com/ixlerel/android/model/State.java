/*
 * Mutable holder for a platform code, a runtime environment and two string identifiers, kept in
 * public fields that any caller may change.
 */
package com.ixlerel.android.model;

public class State
    {

        public enum PlatformType
        {
            NL, AP, AG, GG, FB, LC, GUEST
        }

        public enum EnvironmentType
        {
            OSXEditor,
            OSXPlayer,
            WindowsPlayer,
            WindowsEditor ,
            IPhonePlayer ,
            Android ,
            LinuxPlayer,
            LinuxEditor,
            WebGLPlayer,
            WSAPlayerX86,
            WSAPlayerX64,
            WSAPlayerARM,
            PS4,
            XboxOne,
            tvOS,
            Switch
        }

        public PlatformType platform;
        public EnvironmentType environment;
        public String application_id;
        public String device_unique_identifier;

        /**
         * Starts with platform NL and environment Android; both identifiers stay null until a
         * caller assigns them, so code that reads them must handle null.
         */
        public State()
        {
            platform = PlatformType.NL;
            environment = EnvironmentType.Android;
            application_id = null;
            device_unique_identifier = null;
        }
    }
